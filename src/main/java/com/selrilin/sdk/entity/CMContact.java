package com.selrilin.sdk.entity;

/**
 * 联系人（当前登录账户）：用户名、昵称、手机号
 */
public class CMContact {
    private String userName;
    private String nickName;
    private String phoneNumber;

    public CMContact(String userName, String nickName, String phoneNumber) {
        this.userName = userName;
        this.nickName = nickName;
        this.phoneNumber = phoneNumber;
    }

    public String getUserName() {
        return userName;
    }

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
