/*
 * Stand-in for the 梦网 SDK's MO (a vendor jar that no registry serves): a reply from a phone, its
 * mobile and content. See README, "Stand-ins".
 */
package com.montnets.mwgate.common;

public class MO {

    private final String mobile;

    private final String content;

    public MO(String mobile, String content) {
        this.mobile = mobile;
        this.content = content;
    }

    public String getMobile() {
        return mobile;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MO{mobile='" + mobile + "', content='" + content + "'}";
    }
}
