/*
 * Provides verification codes, notification messages and marketing messages on top of Redis and
 * the provider factory. A code is stored as a Redis key that contains the code itself and is
 * checked by key existence. A separate key limits code sends to one per minute for each number.
 * Marketing sends first run a Lua script that drops numbers already at the daily cap, then send
 * through the chosen channel or through the first provider that succeeds, and only after success
 * run a second script that raises the counts. Report and inbound lookups go straight to the
 * provider for the given channel.
 */
package com.melritra.sms.service.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.lang.Validator;

import com.melritra.sms.constant.ErrorConstant;
import com.melritra.sms.constant.SmsConstant;
import com.melritra.sms.enums.AccountTypeEnum;
import com.melritra.sms.enums.SmsChannelEnum;
import com.melritra.sms.factory.SmsFactory;
import com.melritra.sms.func.Callback;
import com.melritra.sms.provider.SmsProvider;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;
import com.melritra.sms.service.SmsService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.scripting.support.ResourceScriptSource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SmsServiceImpl implements SmsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmsServiceImpl.class);

    // 验证码使用安全随机数生成
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final RedisTemplate<String, Object> redisTemplate;

    private final SmsFactory smsFactory;

    private final DefaultRedisScript<String> checkMobileSendCountScript;

    private final DefaultRedisScript<Long> batchAddMobileSendCountScript;

    /**
     * Both Lua scripts are loaded from the classpath once; the check script's result is read as a
     * String of comma-separated excluded numbers, and the add script's result as a Long.
     */
    public SmsServiceImpl(RedisTemplate<String, Object> redisTemplate, SmsFactory smsFactory) {
        this.redisTemplate = redisTemplate;
        this.smsFactory = smsFactory;

        batchAddMobileSendCountScript = new DefaultRedisScript<>();
        batchAddMobileSendCountScript.setScriptSource(new ResourceScriptSource(new ClassPathResource("lua/batch_add_mobile_send_count.lua")));
        batchAddMobileSendCountScript.setResultType(Long.class);

        checkMobileSendCountScript = new DefaultRedisScript<>();
        checkMobileSendCountScript.setScriptSource(new ResourceScriptSource(new ClassPathResource("lua/check_mobile_send_count.lua")));
        checkMobileSendCountScript.setResultType(String.class);
    }

    @Override
    public SmsResponse sendSmsCode(String mobile) {
        return sendSmsCode(mobile, null);
    }

    @Override
    public SmsResponse sendSmsCode(String mobile, String sign) {
        if(StringUtils.isEmpty(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_NOT_NULL);
        }
        if(!Validator.isMobile(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_FORMAT_ERROR);
        }
        // 判断是否一分钟内重复发送
        if(!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(SmsConstant.SMS_CODE_SEND_LIMIT_KEY + mobile, 1, SmsConstant.SMS_CODE_SEND_LIMIT_SECONDS, TimeUnit.SECONDS))) {
            return new SmsResponse(false, ErrorConstant.SMS_CODE_SEND_FREQUENTLY);
        }
        SmsRequest request = new SmsRequest();
        // nextInt(1000000) yields 0 to 999999 and %06d pads it, so 42 becomes 000042 and every
        // code has six digits.
        String randomNumbers = String.format("%06d", SECURE_RANDOM.nextInt(1000000));
        // The code is part of the key, e.g. sms:code:<mobile>:000042, so validation needs only a
        // key lookup, and several unexpired codes for one number can exist at once.
        String cacheKey = String.format(SmsConstant.CACHE_CODE_KEY, mobile, randomNumbers);
        SmsResponse response;
        try {
            // Stored before sending so the code is already valid when the message may arrive; the
            // value itself is never read, and the key expires after five minutes.
            redisTemplate.opsForValue().set(cacheKey, 1, SmsConstant.SMS_CODE_EXPIRE, TimeUnit.MINUTES);
            request.setMobiles(ListUtil.of(mobile));
            request.setAccountTypeEnum(AccountTypeEnum.NOTIFY);
            request.setContent(String.format(SmsConstant.SMS_CODE_CONTENT, randomNumbers));
            request.setSign(sign);
            request.setAddUnSubscribe(false);

            // 发送验证码默认使用优讯通的通知通道
            SmsProvider smsProvider = smsFactory.getSmsProviderByChannel(SmsChannelEnum.YOU_XUN_TONG);
            response = smsProvider.sendSms(request);
        } catch (Exception e) {
            LOGGER.error("发送验证码失败，手机号：{}", mobile, e);
            response = new SmsResponse(false);
        }

        // On failure both keys are removed, so the unsent code cannot be validated and the number
        // may request a new code at once.
        if (Objects.isNull(response) || !response.getSuccess()) {
            LOGGER.error("发送验证码失败，手机号：{}, 原因：{}", mobile, response.getReason());
            redisTemplate.delete(cacheKey);
            redisTemplate.delete(SmsConstant.SMS_CODE_SEND_LIMIT_KEY + mobile);
        }
        // Writing the limit key again restarts the 60-second window from the moment the send
        // finished.
        if(response.getSuccess()) {
            redisTemplate.opsForValue().set(SmsConstant.SMS_CODE_SEND_LIMIT_KEY + mobile, 1, SmsConstant.SMS_CODE_SEND_LIMIT_SECONDS, TimeUnit.SECONDS);
        }
        return response;
    }

    @Override
    public boolean validateSmsCode(String mobile, String code) {
        // Bad input returns false without touching Redis.
        if(StringUtils.isEmpty(mobile) || !Validator.isMobile(mobile) || StringUtils.isEmpty(code)) {
            return false;
        }
        String cacheKey = String.format(SmsConstant.CACHE_CODE_KEY, mobile, code);
        boolean result = Boolean.TRUE.equals(redisTemplate.hasKey(cacheKey));
        // The key is deleted whether or not it existed, so each code can be used only once.
        redisTemplate.delete(cacheKey);
        return result;
    }

    @Override
    public SmsResponse sendMarketingSms(SmsRequest request) {
        List<String> mobiles = request.getMobiles();
        if (CollectionUtils.isEmpty(mobiles)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_NOT_NULL);
        }
        if (!StringUtils.hasText(request.getContent())) {
            return new SmsResponse(false, ErrorConstant.SMS_CONTENT_NOT_NULL);
        }

        // Excluded numbers are removed from mobiles in place, so the request's list must allow
        // removal, and afterwards it holds only numbers that can be sent to.
        List<String> excludes = filterOverSendCountMobile(mobiles);
        // If every number was already at the daily cap, nothing is sent and a success response is
        // built from the excluded list.
        if (CollectionUtils.isEmpty(mobiles)) {
            return new SmsResponse(true, excludes);
        }
        request.setMobiles(mobiles);
        // Marketing messages always get the unsubscribe suffix and the marketing account, whatever
        // the caller set.
        request.setAddUnSubscribe(true);
        // 发送营销短信使用营销通道
        request.setAccountTypeEnum(AccountTypeEnum.MARKETING);
        try {
            SmsResponse response;
            // An explicit channel uses only that provider; without one, doSend falls back through
            // the provider list.
            if(Objects.nonNull(request.getSmsChannelEnum())) {
                SmsProvider smsProvider = smsFactory.getSmsProviderByChannel(request.getSmsChannelEnum());
                response = smsProvider.sendSms(request);
            } else {
                response = doSend(request);
            }
            // Counts rise only after a successful send, and only for the filtered numbers.
            if(response.getSuccess()){
                // 发送成功后累加手机号发送次数
                batchAddMobileSendCount(mobiles);
            }
            response.setExcludes(excludes);
            return response;
        } catch (Exception e) {
            LOGGER.error("发送营销短信失败：" + e.getMessage(), e);
            return new SmsResponse(false, ErrorConstant.SEND_ERROR);
        }
    }

    private void batchAddMobileSendCount(List<String> mobiles) {
        // All numbers reach the script as one comma-joined argument under the single count key.
        String mobilesStr = String.join(",", mobiles);
        redisTemplate.execute(batchAddMobileSendCountScript, Collections.singletonList(SmsConstant.MOBILE_CACHE_SEND_COUNT_KEY), mobilesStr);
    }

    @Override
    public SmsResponse sendNotifySms(String mobile, String content) {
        if(StringUtils.isEmpty(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_NOT_NULL);
        }
        if(!Validator.isMobile(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_FORMAT_ERROR);
        }

        // Notify messages use the notify account and no unsubscribe suffix, skip the daily cap and
        // go through the provider fallback.
        SmsRequest smsRequest = new SmsRequest();
        smsRequest.setAccountTypeEnum(AccountTypeEnum.NOTIFY);
        smsRequest.setMobiles(ListUtil.toList(mobile));
        smsRequest.setContent(content);
        smsRequest.setAddUnSubscribe(false);
        return doSend(smsRequest);
    }

    @Override
    public SmsResponse sendSmsMsg(String mobile, String content) {

        return sendSmsMsg(mobile, content, null, null);
    }

    @Override
    public SmsResponse sendSmsMsg(String mobile, String content, String account, String password) {
        if(StringUtils.isEmpty(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_NOT_NULL);
        }
        if(!Validator.isMobile(mobile)) {
            return new SmsResponse(false, ErrorConstant.MOBILE_FORMAT_ERROR);
        }

        // Routed through sendMarketingSms, so the daily cap, the unsubscribe suffix and channel
        // fallback apply, and the optional account and password reach the provider as per-request
        // credentials.
        SmsRequest smsRequest = new SmsRequest();
        smsRequest.setAccountTypeEnum(AccountTypeEnum.MARKETING);
        smsRequest.setAccount(account);
        smsRequest.setPassword(password);
        smsRequest.setMobiles(ListUtil.toList(mobile));
        smsRequest.setContent(content);

        return sendMarketingSms(smsRequest);
    }

    /**
     * 过滤超过指定发送数量的手机号
     *
     * @param mobiles 手机号
     */
    private List<String> filterOverSendCountMobile(List<String> mobiles) {
        String mobilesStr = String.join(",", mobiles);
        // Seconds from now until 23:59:59 today, e.g. 3599 at 23:00:00; this is passed to the
        // script together with the cap of two and the joined numbers.
        long expireSeconds = LocalDateTimeUtil.between(LocalDateTime.now(), LocalDateTime.now().withHour(23).withMinute(59).withSecond(59), ChronoUnit.SECONDS);

        String result = redisTemplate.execute(checkMobileSendCountScript, Collections.singletonList(SmsConstant.MOBILE_CACHE_SEND_COUNT_KEY), SmsConstant.MARKET_MAX_SEND_COUNT, mobilesStr, expireSeconds);
        // A null or empty script result means no number is over the cap.
        if (result != null && !result.isEmpty()) {
            List<String> excludes = Arrays.asList(result.split(","));
            mobiles.removeIf(excludes::contains);
            return excludes;
        }
        return Collections.emptyList();
    }

    @Override
    public void sendMarketingSmsAsync(SmsRequest request, Callback callback) {
        // Runs on CompletableFuture's default async pool; once filtering has run,
        // request.getMobiles() passed to the callback holds only the numbers actually attempted.
        CompletableFuture.runAsync(() -> {
            SmsResponse response;
            try {
                response = sendMarketingSms(request);
            } catch (Exception e) {
                LOGGER.error("发送营销短信失败：" + e.getMessage(), e);
                response = new SmsResponse(false, ErrorConstant.SEND_ERROR);
            }
            callback.accept(response.getSuccess(), request.getMobiles());
        });
    }

    /**
     * 默认发送策略
     *
     * @param request 短信请求参数
     * @return 短信响应信息
     */
    private SmsResponse doSend(SmsRequest request) {
        // Providers are tried in list order and the first success wins; an exception thrown by a
        // provider ends the loop and reaches the caller.
        List<SmsProvider> smsProviderList = smsFactory.getSmsProviderList();
        for (SmsProvider smsProvider : smsProviderList) {
            SmsResponse response = smsProvider.sendSms(request);
            if (response.getSuccess()) {
                return response;
            }
        }
        // Reached when the list is empty or every provider failed.
        return new SmsResponse(false);
    }

    @Override
    public SmsResponse getReport(SmsChannelEnum smsChannelEnum, Object param) {
        if (Objects.isNull(smsChannelEnum)) {
            return new SmsResponse(false, ErrorConstant.CHANNEL_NOT_NULL);
        }
        SmsProvider smsProvider = smsFactory.getSmsProviderByChannel(smsChannelEnum);
        try {
            return smsProvider.getReport(param);
        } catch (Exception e) {
            // UnsupportedOperationException from a provider is mapped to the not-supported
            // message; any other exception gives a failure with no reason.
            if (e instanceof UnsupportedOperationException) {
                return new SmsResponse(false, ErrorConstant.NOT_SUPPORT_REPORT);
            }
            return new SmsResponse(false);
        }
    }

    @Override
    public SmsResponse getSmsMo(SmsChannelEnum smsChannelEnum, Object param) {
        // Unlike getReport, the channel is not checked here and provider exceptions are not
        // caught.
        return smsFactory.getSmsProviderByChannel(smsChannelEnum).getSmsMo(param);
    }
}
