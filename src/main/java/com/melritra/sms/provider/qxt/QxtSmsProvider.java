/*
 * Sends SMS by one HTTP GET to a URL built from a template. Marketing and notify accounts come
 * from configuration into a static map after construction; a send picks one by the request's
 * account type unless the request gives both its own account and password. The reply body is
 * parsed as an integer, positive meaning success. Reports are unsupported and uplink fetch always
 * fails.
 */
package com.melritra.sms.provider.qxt;

import cn.hutool.core.net.URLEncodeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.melritra.sms.constant.ErrorConstant;
import com.melritra.sms.constant.UrlConstant;
import com.melritra.sms.entity.Account;
import com.melritra.sms.enums.AccountTypeEnum;
import com.melritra.sms.provider.SmsProvider;
import com.melritra.sms.req.SmsRequest;
import com.melritra.sms.resp.SmsResponse;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 东时方短信供应商
 */
@Component
public class QxtSmsProvider implements SmsProvider {
    private static final Integer MOBILE_LIMIT = 100;

    private static final Integer CONTENT_LIMIT = 70;

    private static final Logger LOGGER = LoggerFactory.getLogger(QxtSmsProvider.class);

    /**
     * Static, so shared by all instances; filled only by initAccount, so it stays empty until
     * Spring has run that method.
     */
    private static final Map<AccountTypeEnum, Account> ACCOUNT_MAP = new HashMap<>();

    @Value("${sms.qxt.notify.account}")
    private String notifyAccount;

    @Value("${sms.qxt.notify.password}")
    private String notifyPassword;

    @Value("${sms.qxt.marketing.account}")
    private String marketingAccount;

    @Value("${sms.qxt.marketing.password}")
    private String marketingPassword;

    @PostConstruct
    public void initAccount() {
        ACCOUNT_MAP.put(AccountTypeEnum.MARKETING, new Account(marketingAccount, marketingPassword, "YOUR_COMPANY_ID"));
        ACCOUNT_MAP.put(AccountTypeEnum.NOTIFY, new Account(notifyAccount, notifyPassword, "YOUR_COMPANY_ID"));
    }

    @Override
    public SmsResponse sendSms(SmsRequest smsRequest) {
        try {
            // The check is strict: exactly 100 numbers still pass, 101 are rejected with the limit
            // formatted into the message.
            if (smsRequest.getMobiles().size() > MOBILE_LIMIT) {
                return new SmsResponse(false, String.format(ErrorConstant.MOBILE_COUNT_ERROR, MOBILE_LIMIT));
            }

            Account account = ACCOUNT_MAP.get(smsRequest.getAccountTypeEnum());
            // Both must be non-blank (Hutool treats whitespace-only as blank); one alone keeps the
            // mapped account.
            if(StrUtil.isNotBlank(smsRequest.getAccount()) && StrUtil.isNotBlank(smsRequest.getPassword())){
                account = new Account(smsRequest.getAccount(), smsRequest.getPassword());
            }

            String url = String.format(
                    UrlConstant.QXT_SEND_URL,
                    account.getCompanyId(),
                    account.getUsername(),
                    account.getPassword(),
                    String.join(",", smsRequest.getMobiles()),
                    URLEncodeUtil.encode(smsRequest.getContent() + this.getSign(smsRequest))
            );

            HttpResponse httpResponse = HttpRequest.get(url).execute();
            String body = httpResponse.body();
            // A non-numeric body makes parseInt throw, which the catch turns into a failed
            // response; "0" or a negative value also means failure.
            boolean success = Integer.parseInt(body) > 0;

            return new SmsResponse(success);
        } catch (Exception e) {
            LOGGER.error("东时方短信发送异常");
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
        return new SmsResponse(false);
    }

    @Override
    public int order() {
        return 2;
    }
}
