/*
 * Once Spring has built this bean, it fills a static map that links each of three channels to its
 * provider bean from the Spring context. Callers can then fetch one provider by channel, or all
 * providers sorted by order().
 */
package com.melritra.sms.factory;

import cn.hutool.extra.spring.SpringUtil;

import com.melritra.sms.enums.SmsChannelEnum;
import com.melritra.sms.provider.SmsProvider;
import com.melritra.sms.provider.mw.MwSmsProvider;
import com.melritra.sms.provider.qxt.QxtSmsProvider;
import com.melritra.sms.provider.yxt.YxtSmsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class SmsFactory {

    /**
     * Static, so every instance shares the map. HashMap keeps no order, which is why the list
     * method sorts.
     */
    private static final Map<SmsChannelEnum, SmsProvider> PROVIDER_MAP = new HashMap<>();

    @PostConstruct
    public void init() {
        PROVIDER_MAP.put(SmsChannelEnum.YOU_XUN_TONG, SpringUtil.getBean(YxtSmsProvider.class));
        PROVIDER_MAP.put(SmsChannelEnum.QXT, SpringUtil.getBean(QxtSmsProvider.class));
        PROVIDER_MAP.put(SmsChannelEnum.MW, SpringUtil.getBean(MwSmsProvider.class));
    }

    public SmsProvider getSmsProviderByChannel(SmsChannelEnum channel) {
        // Returns null for a null channel or for any channel not registered in init.
        return PROVIDER_MAP.get(channel);
    }

    public List<SmsProvider> getSmsProviderList() {
        // Copies the values into a new list on each call, so sorting it leaves the map unchanged.
        // Providers with equal order() values keep the map's arbitrary relative order.
        ArrayList<SmsProvider> smsProviders = new ArrayList<>(PROVIDER_MAP.values());
        smsProviders.sort(Comparator.comparingInt(SmsProvider::order));
        return smsProviders;
    }
}
