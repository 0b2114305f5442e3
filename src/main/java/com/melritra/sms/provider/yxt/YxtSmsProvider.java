/*
 * Sends SMS through one HTTP gateway as an SmsProvider, and queries that gateway's delivery
 * reports and inbound messages. After Spring injects the four credential properties, initAccount
 * hashes each password with MD5 and puts marketing and notify accounts into a static map that
 * every call reads. sendSms checks count and length limits, picks the account for the request's
 * type unless the request carries its own credentials, posts a JSON body and maps the gateway's
 * result code to an SmsResponse. getReport and getSmsMo authenticate with the marketing account
 * and put their argument into the URL as the message id.
 */
package com.melritra.sms.provider.yxt;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

import com.melritra.sms.constant.ErrorConstant;
import com.melritra.sms.constant.UrlConstant;
import com.melritra.sms.entity.Account;
import com.melritra.sms.enums.AccountTypeEnum;
import com.melritra.sms.enums.YxuntongResultCodeEnum;
import com.melritra.sms.provider.SmsProvider;
import com.melritra.sms.provider.yxt.model.YxtSmsResult;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;
import com.melritra.sms.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 优讯通短信接口实现
 */
@Component
public class YxtSmsProvider implements SmsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(YxtSmsProvider.class);

    /**
     * 手机号一次最多1000
     */
    private static final Integer MOBILE_LIMIT = 1000;

    /**
     * 短信内容最大350
     */
    private static final Integer CONTENT_LIMIT = 350;

    private static final String UNSUBSCRIBE = "拒收请回复R";

    @Value("${sms.yxt.notify.account}")
    private String notifyAccount;

    @Value("${sms.yxt.notify.password}")
    private String notifyPassword;

    @Value("${sms.yxt.marketing.account}")
    private String marketingAccount;

    @Value("${sms.yxt.marketing.password}")
    private String marketingPassword;

    /**
     * Filled only by initAccount, so a lookup made before Spring runs that method returns null.
     */
    private static final Map<AccountTypeEnum, Account> ACCOUNT_MAP = new HashMap<>();

    /**
     * Stores the lowercase MD5 hex of each configured password, which is what the gateway receives
     * in the password field.
     */
    @PostConstruct
    public void initAccount() {
        ACCOUNT_MAP.put(AccountTypeEnum.MARKETING, new Account(marketingAccount, SecureUtil.md5(marketingPassword).toLowerCase()));
        ACCOUNT_MAP.put(AccountTypeEnum.NOTIFY, new Account(notifyAccount, SecureUtil.md5(notifyPassword).toLowerCase()));
    }

    @Override
    public SmsResponse sendSms(SmsRequest request) {
        try {
            if (request.getMobiles().size() > MOBILE_LIMIT) {
                return new SmsResponse(false, String.format(ErrorConstant.MOBILE_COUNT_ERROR, MOBILE_LIMIT));
            }
            String content = request.getContent();
            // The limit includes the unsubscribe suffix when it will be appended: 345 characters
            // of content plus the 6-character suffix gives 351, which is rejected.
            if (content.length() + (request.getAddUnSubscribe() ? UNSUBSCRIBE.length() : 0) > CONTENT_LIMIT) {
                return new SmsResponse(false, String.format(ErrorConstant.SMS_CONTENT_LENGTH_ERROR, CONTENT_LIMIT));
            }

            Account account = ACCOUNT_MAP.get(request.getAccountTypeEnum());
            // Per-request credentials replace the configured account only when both are non-blank;
            // that password is hashed here just as initAccount hashes the stored ones.
            if (StrUtil.isNotBlank(request.getAccount()) && StrUtil.isNotBlank(request.getPassword())) {
                account = new Account(request.getAccount(), SecureUtil.md5(request.getPassword()));
            }

            Map<String, String> param = new HashMap<>();
            param.put("account", account.getUsername());
            param.put("password", account.getPassword());
            param.put("phones", String.join(",", request.getMobiles()));
            // Appended only after the length check, which already counted the suffix.
            if (request.getAddUnSubscribe()) {
                content += UNSUBSCRIBE;
            }
            param.put("content", content);
            // The sign field is sent only when non-empty; otherwise it is left out of the body.
            if (!StringUtils.isEmpty(request.getSign())) {
                param.put("sign", request.getSign());
            }
            String body = HttpRequest.post(UrlConstant.YXT_SEND_URL)
                    .body(JsonUtil.toJson(param))
                    .execute().body();
            LOGGER.info("优讯通短信发送结果：{}", body);
            YxtSmsResult result = JsonUtil.fromJson(body, YxtSmsResult.class);
            // Only the submit-success code counts as success, and the gateway's message id becomes
            // the response payload.
            if (YxuntongResultCodeEnum.SUBMIT_SUCCESS.getCode() == result.getResult()) {
                return new SmsResponse(true, YxuntongResultCodeEnum.SUBMIT_SUCCESS.getMessage(), result.getMsgid());
            } else {
                LOGGER.error("优讯通短信发送失败：{}", result.getDesc());
                return new SmsResponse(false, result.getDesc());
            }
        } catch (Exception e) {
            // Any exception, including a failure to parse the body, becomes a failure response
            // with no reason, so the service's fallback loop moves on to the next provider.
            LOGGER.error("优讯通短信发送异常");
            LOGGER.error(e.getMessage(), e);
            return new SmsResponse(false);
        }
    }

    @Override
    public SmsResponse getReport(Object param) {
        // Report and inbound queries use neither the notify account nor per-request credentials.
        Account account = ACCOUNT_MAP.get(AccountTypeEnum.MARKETING);
        Map<String, String> params = new HashMap<>();
        params.put("account", account.getUsername());
        params.put("password", account.getPassword());
        // There is no catch block here, so network or parse errors propagate to the caller.
        String body = HttpRequest.post(String.format(UrlConstant.YXT_REPORT_URL, param))
                .body(JsonUtil.toJson(params), "application/json")
                .execute().body();
        YxtSmsResult result = JsonUtil.fromJson(body, YxtSmsResult.class);
        if (YxuntongResultCodeEnum.SUBMIT_SUCCESS.getCode() == result.getResult()) {
            // On success the payload is the report list instead of a message id.
            return new SmsResponse(true, YxuntongResultCodeEnum.SUBMIT_SUCCESS.getMessage(), result.getReport());
        } else {
            return new SmsResponse(false, result.getDesc());
        }
    }

    @Override
    public SmsResponse getSmsMo(Object param) {
        Account account = ACCOUNT_MAP.get(AccountTypeEnum.MARKETING);
        Map<String, String> params = new HashMap<>();
        params.put("account", account.getUsername());
        params.put("password", account.getPassword());
        String body = HttpRequest.post(String.format(UrlConstant.YXT_DELIVER_URL, param))
                .body(JsonUtil.toJson(params))
                .execute().body();
        YxtSmsResult result = JsonUtil.fromJson(body, YxtSmsResult.class);
        if (YxuntongResultCodeEnum.SUBMIT_SUCCESS.getCode() == result.getResult()) {
            // Here the payload is the inbound message list taken from the result.
            return new SmsResponse(true, YxuntongResultCodeEnum.SUBMIT_SUCCESS.getMessage(), result.getSms());
        } else {
            return new SmsResponse(false, result.getDesc());
        }
    }

    @Override
    public int order() {
        return 1;
    }
}
