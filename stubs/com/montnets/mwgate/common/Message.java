/*
 * Stand-in for the 梦网 SDK's Message (a vendor jar that no registry serves): only the members
 * MwSmsProvider calls. See README, "Stand-ins".
 */
package com.montnets.mwgate.common;

public class Message {

    private String userid;

    private String mobile;

    private String content;

    private String exno;

    private String custid;

    private String exdata;

    private String svrtype;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExno(String exno) {
        this.exno = exno;
    }

    public String getCustid() {
        return custid;
    }

    public void setCustid(String custid) {
        this.custid = custid;
    }

    public void setExdata(String exdata) {
        this.exdata = exdata;
    }

    public void setSvrtype(String svrtype) {
        this.svrtype = svrtype;
    }
}
