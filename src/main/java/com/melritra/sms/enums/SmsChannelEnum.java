package com.melritra.sms.enums;

/**
 * 短信发送渠道
 */
public enum SmsChannelEnum {

    /**
     * 优讯通
     */
    YOU_XUN_TONG,
    /**
     * QXT
     */
    QXT,
    /**
     * 梦网
     */
    MW
}
