/*
 * Sends SMS and pulls uplink messages through the mwgate SDK. Each send and each uplink pull first
 * calls init, which writes global SDK settings and registers account credentials (from the request
 * or class defaults) with the static ConfigManager, so every call reconfigures shared SDK state.
 * doSend builds one Message for all recipients, calls batchSend over a connection without
 * keep-alive and reads the message id from the reply; any exception in sendSms yields a failed
 * response. Status reports are not supported.
 */
package com.melritra.sms.provider.mw;

import cn.hutool.core.collection.ListUtil;

import com.montnets.mwgate.common.GlobalParams;
import com.montnets.mwgate.common.MO;
import com.montnets.mwgate.common.Message;
import com.montnets.mwgate.smsutil.ConfigManager;
import com.montnets.mwgate.smsutil.SmsSendConn;
import com.melritra.sms.provider.SmsProvider;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 梦网短信供应商
 */
@Component
public class MwSmsProvider implements SmsProvider {

    private static final String REQUEST_PATH = "/sms/v2/std/";

    private static final String USER_NAME = "YOUR_USER_ID";

    private static final String PASSWORD = "YOUR_PASSWORD";

    private static final Integer PRIORITY = 1;

    /**
     * Passed in this order to setAccountInfo; the list must hold at least three entries or init
     * throws.
     */
    private static final List<String> IP_ADDRESS_LIST = ListUtil.of("61.145.229.28:8803", "120.196.116.126:8803", "112.91.147.38:8803");

    private static final Logger LOGGER = LoggerFactory.getLogger(MwSmsProvider.class);


    @Override
    public SmsResponse sendSms(SmsRequest smsRequest) {
        try {
            // A non-zero setAccountInfo code inside init is only logged, so doSend still runs
            // after a failed registration.
            init(smsRequest);
            return doSend(smsRequest);
        } catch (Exception e) {
            LOGGER.error("梦网短信发送");
            LOGGER.error(e.getMessage(), e);
            return new SmsResponse(false);
        }
    }

    @Override
    public SmsResponse getReport(Object param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SmsResponse getSmsMo(Object param) {
        // An empty request makes init fall back to the default account and password.
        init(new SmsRequest());
        boolean isKeepAlive = false;
        SmsSendConn smsSendConn = new SmsSendConn(isKeepAlive);
        List<MO> mos = new ArrayList<>();
        // 拉取上行短信，最多100条
        int result = smsSendConn.getMo(USER_NAME, 100, mos);
        // Only code 0 counts as success; the filled MO list is returned as the response data.
        if (result == 0) {
            return new SmsResponse(true, "",mos);
        }
        return new SmsResponse(false);
    }

    private SmsResponse doSend(SmsRequest smsRequest) {
        // 不使用长连接
        boolean isKeepAlive = false;
        SmsSendConn smsSendConn = new SmsSendConn(isKeepAlive);
        // 批量发送短信
        Message sms = new Message();
        // 设置用户帐号(必填)
        sms.setUserid(StringUtils.isEmpty(smsRequest.getAccount()) ? USER_NAME : smsRequest.getAccount());
        // 设置一个或多个手机号码
        sms.setMobile(String.join(",", smsRequest.getMobiles()));
        // 设置短信内容
        sms.setContent(smsRequest.getContent() + getSign(smsRequest));
        // 设置扩展号
        sms.setExno("");
        // 设置自定义流水号(可选)
        sms.setCustid(smsRequest.getBusinessId());
        // 设置自定义扩展数据(可选)
        sms.setExdata("");
        // 设置业务类型
        sms.setSvrtype("");

        // 调用发送短信，并获得返回code
        StringBuffer returnValue = new StringBuffer();
        // batchSend writes the gateway reply into returnValue; its int result is 0 on success.
        int result = smsSendConn.batchSend(sms, returnValue);
        if (result == 0) {
            // 返回值以逗号分隔，第三项为msgId
            LOGGER.info("短信发送成功,返回code：{}, {}", result, returnValue);
            String[] returnValues = returnValue.toString().split(",");
            String msgId = returnValues[2];
            return new SmsResponse(true, null, msgId);
        } else {
            LOGGER.info("短信发送失败,返回code：{}", result);
            return new SmsResponse(false);
        }
    }

    private void init(SmsRequest smsRequest) {
        //全局设置
        GlobalParams mParams = new GlobalParams();
        // 设置请求路径
        mParams.setRequestPath(REQUEST_PATH);
        // 开启日志
        mParams.setNeedLog(1);
        // 设置连接池大小
        mParams.setPoolNumber(5);
        // 设置全局参数
        ConfigManager.setGlobalParams(mParams);
        // 设置账号信息，请求未指定时使用默认账号
        String userId = StringUtils.isEmpty(smsRequest.getAccount()) ? USER_NAME : smsRequest.getAccount();
        // Spring's StringUtils.isEmpty treats null and "" alike, so either one falls back to the
        // default.
        String spPassword = StringUtils.isEmpty(smsRequest.getPassword()) ? PASSWORD : smsRequest.getPassword();

        int result = ConfigManager.setAccountInfo(userId, spPassword, PRIORITY,
                IP_ADDRESS_LIST.get(0), IP_ADDRESS_LIST.get(1),
                IP_ADDRESS_LIST.get(2), null);

        if (result == 0) {
            LOGGER.info("设置用户账号信息成功！");

        } else {
            LOGGER.info("设置用户账号信息失败，错误码：" + result);
        }
    }

    @Override
    public int order() {
        // Rank 3, against 2 for the Qxt vendor and 0 by default.
        return 3;
    }

}
