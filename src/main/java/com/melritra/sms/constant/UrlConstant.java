/*
 * Endpoint templates for two SMS gateways; each %s is filled by String.format, with a message id
 * for the report and deliver entries and with account fields, target number and memo for the last
 * one.
 */
package com.melritra.sms.constant;

public interface UrlConstant {

    /**
     * 优讯通短信发送地址
     */
    static final String YXT_SEND_URL = "http://msg.yxuntong.com:18080/emmpdata/sms/Submit?v=2.0&type=json";

    /**
     * 优讯通短信报表地址
     */
    static final String YXT_REPORT_URL = "http://msg.yxuntong.com:18080/emmpdata/sms/Report?type=json&msgId=%s";

    /**
     * 优讯通短信上行地址
     */
    static final String YXT_DELIVER_URL = "http://msg.yxuntong.com:18080/emmpdata/sms/Deliver?type=json&msgId=%s";

    /**
     * QXT短信发送地址
     */
    static final String QXT_SEND_URL = "http://gateway.woxp.cn:6630/utf8/web_api/?x_eid=%s&x_uid=%s&x_pwd_md5=%s&x_ac=12&x_target_no=%s&x_memo=%s";
}
