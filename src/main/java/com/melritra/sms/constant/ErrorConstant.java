/*
 * User-facing reason texts placed in SmsResponse by the SMS code; the two entries holding %s are
 * templates that String.format fills with a numeric limit.
 */
package com.melritra.sms.constant;

public interface ErrorConstant {

    static final String MOBILE_NOT_NULL = "手机号不能为空";

    static final String MOBILE_FORMAT_ERROR = "手机号格式错误";

    static final String SMS_CONTENT_NOT_NULL = "短信内容不能为空";

    static final String SMS_CONTENT_LENGTH_ERROR = "短信内容长度不能超过%s个字符";

    static final String SMS_CODE_NOT_NULL = "短信验证码不能为空";

    static final String MOBILE_COUNT_ERROR = "手机号不能超过%s个";

    static final String SEND_ERROR = "发送失败";

    static final String SEND_SUCCESS = "发送成功";

    static final String CHANNEL_NOT_NULL = "发送渠道不能为空";

    static final String NOT_SUPPORT_REPORT = "该渠道不支持获取报表";

    static final String SMS_CODE_SEND_FREQUENTLY = "发送频繁,请稍后再试";
}
