/*
 * Result holder for SMS operations, carrying a success flag, a reason text, optional extra data
 * and a list of excluded phone numbers. The constructors that take only the flag, or the flag and
 * a list, derive the reason from the flag via ErrorConstant; the others store the given reason as
 * is.
 */
package com.melritra.sms.resp;

import com.melritra.sms.constant.ErrorConstant;

import java.util.List;

public class SmsResponse {
    /**
     * 是否成功
     */
    private Boolean success;
    /**
     * 失败原因
     */
    private String reason;
    /**
     * 其余信息
     */
    private Object data;
    /**
     * 排除的手机号
     */
    private List<String> excludes;

    public SmsResponse() {
    }

    public SmsResponse(Boolean success) {
        this.success = success;
        // A null success is unboxed by the ternary and throws NullPointerException.
        this.reason = success ? ErrorConstant.SEND_SUCCESS : ErrorConstant.SEND_ERROR;
    }

    public SmsResponse(Boolean success, List<String> filterNumber) {
        this.success = success;
        // The list is kept by reference, so later changes by the caller show through getExcludes.
        this.excludes = filterNumber;
        this.reason = success ? ErrorConstant.SEND_SUCCESS : ErrorConstant.SEND_ERROR;
    }

    /**
     * No default reason is applied here, so reason may be null.
     */
    public SmsResponse(Boolean success, String reason, Object data) {
        this.success = success;
        this.data = data;
        this.reason = reason;
    }

    public SmsResponse(Boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    @Override
    public String toString() {
        // Only reason is wrapped in quotes; null fields print as "null".
        return "SmsResponse{" +
                "success=" + success +
                ", reason='" + reason + '\'' +
                ", data=" + data +
                ", excludes=" + excludes +
                '}';
    }
}
