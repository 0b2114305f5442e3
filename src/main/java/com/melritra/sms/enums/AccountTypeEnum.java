package com.melritra.sms.enums;

/**
 * 短信账号类型
 */
public enum AccountTypeEnum {

    /**
     * 营销账号
     */
    MARKETING,
    /**
     * 通知账号
     */
    NOTIFY
}
