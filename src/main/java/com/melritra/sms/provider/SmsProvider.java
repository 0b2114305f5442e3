/*
 * Contract each SMS vendor implements: send a request, fetch status reports and uplink messages,
 * build the signature (falling back to a fixed default when the request has none) and give an
 * ordering value among vendors.
 */
package com.melritra.sms.provider;

import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;

import org.springframework.util.StringUtils;

/**
 * 短信供应商接口
 */
public interface SmsProvider {

    /**
     * 发送短信
     */
    SmsResponse sendSms(SmsRequest smsRequest);

    /**
     * 获取状态报告
     *
     * @param param 请求参数
     */
    SmsResponse getReport(Object param);

    /**
     * 获取上行短信
     *
     * @param param 请求参数
     */
    SmsResponse getSmsMo(Object param);

    /**
     * 签名
     */
    default String getSign(SmsRequest smsRequest) {
        //默认签名
        return StringUtils.isEmpty(smsRequest.getSign())
                ? "【示例签名】"
                : smsRequest.getSign();
    }


    /**
     * 多供应商下，排序规则
     */
    default int order() {
        // Vendors that do not override this share rank 0.
        return 0;
    }

}
