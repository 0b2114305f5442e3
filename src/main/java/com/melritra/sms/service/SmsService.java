package com.melritra.sms.service;

import com.melritra.sms.enums.SmsChannelEnum;
import com.melritra.sms.func.Callback;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;

/**
 * Sends verification codes, notifications and marketing messages, and queries channel reports and
 * replies. Most send failures come back as a response with success false.
 */
public interface SmsService {

    /**
     *
     *
     * @param mobile 手机号
     * @return 结果
     */
    SmsResponse sendSmsCode(String mobile);

    /**
     *
     *
     * @param mobile 手机号
     * @param sign 签名
     * @return 结果
     */
    SmsResponse sendSmsCode(String mobile, String sign);

    /**
     *
     *
     * @param mobile 手机号
     * @param code 验证码
     * @return 结果
     */
    boolean validateSmsCode(String mobile, String code);

    /**
     *
     *
     * @param smsRequest 营销短信请求实体类
     * @return 结果
     */
    SmsResponse sendMarketingSms(SmsRequest smsRequest);

    /**
     *
     *
     * @param content 通知短信内容
     * @param mobile 手机号
     * @return 结果
     */
    SmsResponse sendNotifySms(String mobile, String content);

    /**
     *
     *
     * @param content 营销短信内容
     * @param mobile 手机号
     * @return 结果
     */
    SmsResponse sendSmsMsg(String mobile, String content);

    /**
     * Like the two-argument form, but the account and password travel on the request to the
     * provider. The two-argument form passes null for both.
     */
    SmsResponse sendSmsMsg(String mobile, String content, String account, String password);

    /**
     * 异步营销短信发送
     *
     * @param smsRequest 营销短信请求实体类
     */
    void sendMarketingSmsAsync(SmsRequest smsRequest, Callback callback);

    /**
     *
     *
     * @param smsChannelEnum 短信发送渠道
     * @param sendInfo 发送标识
     * @return 短信报表
     */
    SmsResponse getReport(SmsChannelEnum smsChannelEnum, Object sendInfo);

    /**
     *
     *
     * @param smsChannelEnum 短信发送渠道
     * @param sendInfo 发送标识
     * @return 短信上行
     */
    SmsResponse getSmsMo(SmsChannelEnum smsChannelEnum, Object sendInfo);

}
