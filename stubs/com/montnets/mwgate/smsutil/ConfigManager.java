/*
 * Stand-in for the 梦网 SDK's ConfigManager (a vendor jar that no registry serves): keeps the global
 * params and the accounts that SmsSendConn sends with. See README, "Stand-ins".
 */
package com.montnets.mwgate.smsutil;

import com.montnets.mwgate.common.GlobalParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigManager {

    static final int ERROR = -1;

    static volatile GlobalParams globalParams = new GlobalParams();

    /**
     * userid -> {pwd, first address}
     */
    static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>();

    private ConfigManager() {
    }

    public static void setGlobalParams(GlobalParams params) {
        globalParams = params;
    }

    public static int setAccountInfo(String userid, String pwd, Integer priority,
                                     String ipAddress1, String ipAddress2, String ipAddress3, String ipAddress4) {
        if (isEmpty(userid) || isEmpty(pwd) || isEmpty(ipAddress1)) {
            return ERROR;
        }
        ACCOUNTS.put(userid, new String[]{pwd, ipAddress1});
        return 0;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
