/*
 * Holds the credentials for one provider account. They are set once in a constructor and are only
 * read afterwards through getters.
 */
package com.melritra.sms.entity;

/**
 * 短信供应商账号
 */
public class Account {
    /**
     * 账号
     */
    private String username;
    /**
     * 密码
     */
    private String password;
    /**
     * 企业编号
     */
    private String companyId;

    /**
     * This form leaves companyId null, so getCompanyId returns null for accounts built this way.
     */
    public Account(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public Account(String username, String password, String companyId) {
        this.username = username;
        this.password = password;
        this.companyId = companyId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCompanyId() {
        return companyId;
    }
}
