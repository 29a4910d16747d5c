/*
 * Value object whose four fields are set once in the constructor and are only read afterwards; it
 * performs no validation or null checks.
 */
package com.selrilin.sdk.business;

/**
 * 手机号注册时第一步提交的注册信息，验证码步骤原样再提交
 */
public class RegisterForm {
    private String userName;
    private String nickName;
    private String phoneNumber;
    private String passWord;

    public RegisterForm(String userName, String nickName, String phoneNumber, String passWord) {
        this.userName = userName;
        this.nickName = nickName;
        this.phoneNumber = phoneNumber;
        this.passWord = passWord;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassWord() {
        return passWord;
    }
}
