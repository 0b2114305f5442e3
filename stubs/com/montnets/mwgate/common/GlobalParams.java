/*
 * Stand-in for the 梦网 SDK's GlobalParams (a vendor jar that no registry serves): only the members
 * MwSmsProvider calls. See README, "Stand-ins".
 */
package com.montnets.mwgate.common;

public class GlobalParams {

    private String requestPath;

    private int needLog;

    private int poolNumber;

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public void setNeedLog(int needLog) {
        this.needLog = needLog;
    }

    public void setPoolNumber(int poolNumber) {
        this.poolNumber = poolNumber;
    }
}
