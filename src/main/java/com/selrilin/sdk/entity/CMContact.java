/*
 * Mutable bean whose two fields are null until set; AccountUpdate writes them after a successful
 * server change.
 */
package com.selrilin.sdk.entity;

/**
 * 联系人（当前登录账户）：昵称、手机号
 */
public class CMContact {
    private String nickName;
    private String phoneNumber;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
