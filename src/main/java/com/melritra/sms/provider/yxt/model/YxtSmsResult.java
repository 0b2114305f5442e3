/*
 * Models one JSON reply from the YOU_XUN_TONG interface, with fields bound by name through the
 * setters. report and sms come back as lists of untyped rows, each a map from a JSON field to its
 * value; the test reads a row's "phone" entry this way.
 */
package com.melritra.sms.provider.yxt.model;

import java.util.List;
import java.util.Map;

/**
 * 优讯通接口返回结果
 */
public class YxtSmsResult {
    /**
     * 结果码，见 YxuntongResultCodeEnum
     */
    private int result;
    /**
     * 结果描述
     */
    private String desc;
    /**
     * 消息编号
     */
    private String msgid;
    /**
     * 状态报告
     */
    private List<Map<String, Object>> report;
    /**
     * 上行短信
     */
    private List<Map<String, Object>> sms;

    /**
     * result is a primitive int, so a reply without that field leaves it at 0 rather than null.
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    /**
     * Returns null, not an empty list, when the reply carried no report field; getSms behaves the
     * same way for sms.
     */
    public List<Map<String, Object>> getReport() {
        return report;
    }

    public void setReport(List<Map<String, Object>> report) {
        this.report = report;
    }

    public List<Map<String, Object>> getSms() {
        return sms;
    }

    public void setSms(List<Map<String, Object>> sms) {
        this.sms = sms;
    }
}
