/*
 * Drives SmsService from the Spring context against Redis and a local SMS gateway, then checks the
 * lines the gateway records. As the class initializes, the static block starts the gateway and
 * sets the JVM-wide HTTP proxy properties to its port, so provider requests that honor them land
 * there. Before each test, the shared daily counter and both numbers' code-limit keys are deleted,
 * because those counts would otherwise carry over between tests. Most assertions read the newest
 * recorded line, which is the latest message or reply the gateway kept.
 */
package com.melritra.sms.service;

import cn.hutool.http.HttpRequest;

import com.melritra.sms.SmsApplication;
import com.melritra.sms.constant.ErrorConstant;
import com.melritra.sms.constant.SmsConstant;
import com.melritra.sms.enums.SmsChannelEnum;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;
import com.montnets.mwgate.common.MO;

import gateway.SmsGateway;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of SmsService from the Spring context, against real Redis and the stand-in gateway,
 * which this JVM reaches as its HTTP proxy.
 */
@SpringBootTest(classes = SmsApplication.class)
class SmsServiceTest {

    private static final SmsGateway GATEWAY;

    static {
        try {
            // Port 0 lets the gateway take any free port, which port() then reports; no fixed port
            // has to be available.
            GATEWAY = SmsGateway.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // These are JVM-wide system properties, so every HttpURLConnection-based client that uses
        // the default proxy selector sends through the gateway.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(GATEWAY.port()));
    }

    private static final String MOBILE = "13800138001";

    private static final String OTHER_MOBILE = "13900139002";

    @Autowired
    private SmsService smsService;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Clears the daily send counter and the code-limit keys for both numbers. Without this, the
     * MARKET_MAX_SEND_COUNT sends in one test would cap MOBILE in the next, and a code sent
     * earlier would throttle a new one.
     */
    @BeforeEach
    void clearKeys() {
        redisTemplate.delete(List.of(SmsConstant.MOBILE_CACHE_SEND_COUNT_KEY,
                SmsConstant.SMS_CODE_SEND_LIMIT_KEY + MOBILE, SmsConstant.SMS_CODE_SEND_LIMIT_KEY + OTHER_MOBILE));
    }

    /**
     * Returns the newest line the gateway recorded. It throws IndexOutOfBoundsException if nothing
     * has been recorded yet.
     */
    private static String lastRecord() {
        List<String> record = GATEWAY.record();
        return record.get(record.size() - 1);
    }

    /**
     * Builds a marketing request with fixed text and a mutable list of the given numbers. A null
     * channel leaves the choice to the service, and passing no numbers gives an empty list.
     */
    private static SmsRequest marketing(SmsChannelEnum channel, String... mobiles) {
        SmsRequest request = new SmsRequest();
        request.setMobiles(new ArrayList<>(List.of(mobiles)));
        request.setContent("展会开幕");
        request.setSmsChannelEnum(channel);
        return request;
    }

    private static void reply(String phone, String content) {
        HttpRequest.post("http://127.0.0.1:" + GATEWAY.port() + "/reply")
                .form(Map.of("phone", phone, "content", content)).execute();
    }

    @Test
    void smsCodeIsSentOnceAMinuteAndValidOnce() {
        SmsResponse response = smsService.sendSmsCode(MOBILE);
        assertTrue(response.getSuccess(), response.getReason());
        // The code must go out on the YOU_XUN_TONG channel under the notify account.
        assertTrue(lastRecord().startsWith("优讯通") && lastRecord().contains("YOUR_YXT_NOTIFY_ACCOUNT"), lastRecord());
        // Captures the six digits between 验证码为 and the comma in the recorded text.
        Matcher matcher = Pattern.compile("验证码为(\\d{6}),").matcher(lastRecord());
        assertTrue(matcher.find(), lastRecord());
        String code = matcher.group(1);

        // A second send right after the first is refused, while the first code still stays valid.
        assertEquals(ErrorConstant.SMS_CODE_SEND_FREQUENTLY, smsService.sendSmsCode(MOBILE).getReason());
        // The wrong guess can never equal the real code: it is 111111 if the code is 000000, and
        // 000000 otherwise. The next line still succeeds, so a failed attempt does not use up the
        // code.
        assertFalse(smsService.validateSmsCode(MOBILE, code.equals("000000") ? "111111" : "000000"));
        assertTrue(smsService.validateSmsCode(MOBILE, code));
        // A correct code works only once, and a different number never matches it.
        assertFalse(smsService.validateSmsCode(MOBILE, code));
        assertFalse(smsService.validateSmsCode("123", code));

        // An empty number and a 10-digit number are each rejected with their own reason.
        assertEquals(ErrorConstant.MOBILE_NOT_NULL, smsService.sendSmsCode("").getReason());
        assertEquals(ErrorConstant.MOBILE_FORMAT_ERROR, smsService.sendSmsCode("1380013800").getReason());
    }

    @Test
    void notifyGoesThroughYxtAndFailsOverToQxt() {
        SmsResponse response = smsService.sendNotifySms(MOBILE, "您的展位已确认");
        assertTrue(response.getSuccess(), response.getReason());
        // On success, getData holds the gateway's msgid, which starts the recorded line.
        assertTrue(lastRecord().startsWith("优讯通 msgid=" + response.getData()), lastRecord());

        // over 优讯通's 350 characters: the next provider in order takes it
        response = smsService.sendNotifySms(MOBILE, "长".repeat(351));
        assertTrue(response.getSuccess(), response.getReason());
        // The failover send goes under the QXT notify account to the same number.
        assertTrue(lastRecord().startsWith("QXT") && lastRecord().contains("account=YOUR_QXT_NOTIFY_ACCOUNT phones=" + MOBILE), lastRecord());
    }

    @Test
    void smsMsgSendsWithDefaultOrCallersAccount() {
        assertTrue(smsService.sendSmsMsg(MOBILE, "展会开幕").getSuccess());
        // Without caller credentials, the marketing account is used and the service appends an
        // unsubscribe suffix to the text.
        assertTrue(lastRecord().contains("account=YOUR_YXT_MARKETING_ACCOUNT phones=" + MOBILE + " text=展会开幕拒收请回复R"), lastRecord());

        // The four-argument form sends under the caller's account instead.
        assertTrue(smsService.sendSmsMsg(OTHER_MOBILE, "展会开幕", "caller", "secret").getSuccess());
        assertTrue(lastRecord().contains("account=caller phones=" + OTHER_MOBILE), lastRecord());
    }

    @Test
    void marketingLeavesOutNumbersAtTheDailyLimit() {
        // Fills MOBILE's daily quota exactly; every one of these sends must still succeed.
        for (int i = 0; i < SmsConstant.MARKET_MAX_SEND_COUNT; i++) {
            assertTrue(smsService.sendMarketingSms(marketing(null, MOBILE)).getSuccess());
        }
        long ttl = redisTemplate.getExpire(SmsConstant.MOBILE_CACHE_SEND_COUNT_KEY, TimeUnit.SECONDS);
        // The counter must expire by the end of today. Its TTL must be positive and no more than
        // the seconds left until LocalTime.MAX, plus 1. For example, at 23:00:00.000 the whole
        // seconds left are 3599, so the bound is 3600.
        assertTrue(ttl > 0 && ttl <= Duration.between(LocalDateTime.now(), LocalTime.MAX.atDate(LocalDateTime.now().toLocalDate())).getSeconds() + 1, "ttl " + ttl);

        // A mixed batch is still sent: the capped number is listed in excludes and the other
        // number goes out.
        SmsResponse response = smsService.sendMarketingSms(marketing(null, MOBILE, OTHER_MOBILE));
        assertTrue(response.getSuccess());
        assertEquals(List.of(MOBILE), response.getExcludes());
        // The trailing space checks that the phones field holds only OTHER_MOBILE, not a comma
        // list that starts with it.
        assertTrue(lastRecord().contains("phones=" + OTHER_MOBILE + " "), lastRecord());

        // When every number is capped, nothing reaches the gateway, so the record length stays the
        // same.
        int sent = GATEWAY.record().size();
        response = smsService.sendMarketingSms(marketing(null, MOBILE));
        assertEquals(List.of(MOBILE), response.getExcludes());
        assertEquals(sent, GATEWAY.record().size());

        // A request with no numbers and one with whitespace-only content are rejected with
        // different reasons; " " counts as blank content.
        assertEquals(ErrorConstant.MOBILE_NOT_NULL, smsService.sendMarketingSms(marketing(null)).getReason());
        SmsRequest noContent = marketing(null, OTHER_MOBILE);
        noContent.setContent(" ");
        assertEquals(ErrorConstant.SMS_CONTENT_NOT_NULL, smsService.sendMarketingSms(noContent).getReason());
    }

    @Test
    void marketingThroughNamedChannelMwAndItsReplies() {
        SmsRequest request = marketing(SmsChannelEnum.MW, MOBILE);
        request.setBusinessId("B-1");
        SmsResponse response = smsService.sendMarketingSms(request);
        assertTrue(response.getSuccess(), response.getReason());
        // Naming MW bypasses the default order and sends under that channel's configured user id.
        assertTrue(lastRecord().startsWith("梦网 msgid=" + response.getData() + " account=YOUR_USER_ID phones=" + MOBILE), lastRecord());
        SmsRequest callers = marketing(SmsChannelEnum.MW, OTHER_MOBILE);
        callers.setAccount("caller");
        callers.setPassword("secret");
        assertTrue(smsService.sendMarketingSms(callers).getSuccess());
        assertTrue(lastRecord().contains("account=caller phones=" + OTHER_MOBILE), lastRecord());

        // The reply is tied to MOBILE's latest message, which was sent under the default MW
        // account. getSmsMo hands it out once, so the second fetch comes back empty.
        reply(MOBILE, "R");
        response = smsService.getSmsMo(SmsChannelEnum.MW, null);
        assertTrue(response.getSuccess());
        List<?> mos = (List<?>) response.getData();
        assertEquals(1, mos.size());
        assertEquals(MOBILE, ((MO) mos.get(0)).getMobile());
        assertEquals("R", ((MO) mos.get(0)).getContent());
        assertTrue(((List<?>) smsService.getSmsMo(SmsChannelEnum.MW, null).getData()).isEmpty());

        // Fetching replies through the QXT channel reports failure.
        assertFalse(smsService.getSmsMo(SmsChannelEnum.QXT, null).getSuccess());
    }

    @Test
    void yxtReportAndRepliesByMsgId() {
        SmsResponse sent = smsService.sendMarketingSms(marketing(SmsChannelEnum.YOU_XUN_TONG, MOBILE, OTHER_MOBILE));
        assertTrue(sent.getSuccess(), sent.getReason());

        // The report is looked up by the msgid from getData and has one row per number, in the
        // order the numbers were sent.
        SmsResponse report = smsService.getReport(SmsChannelEnum.YOU_XUN_TONG, sent.getData());
        assertTrue(report.getSuccess(), report.getReason());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) report.getData();
        assertEquals(List.of(MOBILE, OTHER_MOBILE), rows.stream().map(row -> row.get("phone")).toList());
        // Reports through QXT and through a null channel are refused with different reasons.
        assertEquals(ErrorConstant.NOT_SUPPORT_REPORT, smsService.getReport(SmsChannelEnum.QXT, sent.getData()).getReason());
        assertEquals(ErrorConstant.CHANNEL_NOT_NULL, smsService.getReport(null, sent.getData()).getReason());

        // The reply attaches to OTHER_MOBILE's latest message, the one sent above. Querying by
        // that msgid therefore returns exactly this reply as a phone/content map.
        reply(OTHER_MOBILE, "参加");
        SmsResponse mo = smsService.getSmsMo(SmsChannelEnum.YOU_XUN_TONG, sent.getData());
        assertTrue(mo.getSuccess(), mo.getReason());
        List<Map<String, Object>> replies = (List<Map<String, Object>>) mo.getData();
        assertEquals(1, replies.size());
        assertEquals(Map.of("phone", OTHER_MOBILE, "content", "参加"), replies.get(0));
    }

    @Test
    void asyncMarketingCallsBackWithResult() throws Exception {
        CompletableFuture<List<Object>> called = new CompletableFuture<>();
        // The callback receives the success flag and the number list. The future passes them back
        // to this thread, which waits at most 30 seconds.
        smsService.sendMarketingSmsAsync(marketing(null, MOBILE), (success, mobiles) -> called.complete(List.of(success, mobiles)));
        assertEquals(List.of(true, List.of(MOBILE)), called.get(30, TimeUnit.SECONDS));
    }
}
