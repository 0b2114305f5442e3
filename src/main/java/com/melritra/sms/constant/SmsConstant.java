/*
 * Shared values for verification codes and marketing sends: the code message template, Redis key
 * formats, a five-minute code lifetime, a 60-second resend window and a daily marketing cap of
 * two.
 */
package com.melritra.sms.constant;

public interface SmsConstant {

    static final String SMS_CODE_CONTENT = "您的验证码为%s,有效期为5分钟，请勿将验证码告诉他人。";

    static final String CACHE_CODE_KEY = "sms:code:%s:%s";

    static final Integer SMS_CODE_EXPIRE = 5;

    static final String DEFAULT_SIGN_NAME = "【示例展览会】";

    static final String MOBILE_CACHE_SEND_COUNT_KEY = "mobile:send:count";

    static final int MARKET_MAX_SEND_COUNT =  2;

    static final Integer SMS_CODE_SEND_LIMIT_SECONDS = 60;

    static final String SMS_CODE_SEND_LIMIT_KEY = "sms:code:limit:";

}
