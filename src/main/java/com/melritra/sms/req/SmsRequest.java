/*
 * Mutable bean for one send request: target numbers, text, optional caller credentials, account
 * type and channel. Every field starts as null, including the Boolean addUnSubscribe and both
 * enums. Readers must therefore treat null as "not given" rather than as false or as an enum
 * value. The test builds requests through the setters and passes them to
 * SmsService.sendMarketingSms and sendMarketingSmsAsync.
 */
package com.melritra.sms.req;

import com.melritra.sms.enums.AccountTypeEnum;
import com.melritra.sms.enums.SmsChannelEnum;

import java.util.List;

/**
 * 短信发送请求
 */
public class SmsRequest {
    /**
     * 手机号
     */
    private List<String> mobiles;
    /**
     * 短信内容
     */
    private String content;
    /**
     * 签名
     */
    private String sign;
    /**
     * 调用方账号，为空时使用默认账号
     */
    private String account;
    /**
     * 调用方密码
     */
    private String password;
    /**
     * 业务流水号
     */
    private String businessId;
    /**
     * 账号类型
     */
    private AccountTypeEnum accountTypeEnum;
    /**
     * 是否追加退订提示
     */
    private Boolean addUnSubscribe;
    /**
     * 指定发送渠道，为空时按顺序选择
     */
    private SmsChannelEnum smsChannelEnum;

    public List<String> getMobiles() {
        return mobiles;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes made by either side are seen by
     * the other.
     */
    public void setMobiles(List<String> mobiles) {
        this.mobiles = mobiles;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Meant to be used together with password; the test sets both to send under "caller" instead
     * of the configured account.
     */
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public AccountTypeEnum getAccountTypeEnum() {
        return accountTypeEnum;
    }

    public void setAccountTypeEnum(AccountTypeEnum accountTypeEnum) {
        this.accountTypeEnum = accountTypeEnum;
    }

    /**
     * Returns null when never set, so unboxing the result directly would throw
     * NullPointerException.
     */
    public Boolean getAddUnSubscribe() {
        return addUnSubscribe;
    }

    public void setAddUnSubscribe(Boolean addUnSubscribe) {
        this.addUnSubscribe = addUnSubscribe;
    }

    /**
     * Returns null when the caller named no channel, as in the test's marketing(null, ...)
     * requests.
     */
    public SmsChannelEnum getSmsChannelEnum() {
        return smsChannelEnum;
    }

    public void setSmsChannelEnum(SmsChannelEnum smsChannelEnum) {
        this.smsChannelEnum = smsChannelEnum;
    }
}
