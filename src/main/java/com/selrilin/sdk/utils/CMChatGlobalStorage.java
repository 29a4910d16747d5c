/*
 * Keeps the logged-in user's name, password and login status in one lazily created instance,
 * alongside static directory path fields. destory clears the user fields and drops the instance,
 * so the next getInstance builds a fresh one.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.entity.EnumLoginStatus;

/**
 * 管理用户相关信息
 */

public class CMChatGlobalStorage {

    private static final String TAG = "CMChatGlobalStorage";

    private String mLoginUserName = "";
    private String mLoginPassWord = "";
    private String mLoginUserPhone = "";
    /**
     * Starts at STATE_NONE, and destory puts it back there.
     */
    private EnumLoginStatus mLoginStatus = EnumLoginStatus.STATE_NONE;

    /**
     * Static, so it outlives the instance; only destory resets it to true here.
     */
    public static boolean mUnrecognized = true;

    private static CMChatGlobalStorage mGlobalInstance = null;

    private CMChatGlobalStorage() {

    }

    public static CMChatGlobalStorage getInstance() {
        synchronized (CMChatGlobalStorage.class) {
            if (mGlobalInstance == null) {
                mGlobalInstance = new CMChatGlobalStorage();
            }
        }
        return mGlobalInstance;
    }

    /**
     * References obtained from getInstance before this call still point to the old, cleared
     * object, not to the one created on the next call.
     */
    public void destory() {
        clearUser();
        mUnrecognized = true;
        mLoginStatus = EnumLoginStatus.STATE_NONE;
        mGlobalInstance = null;
    }

    /**
     * 获取登录用户名
     *
     * @return
     */
    public String getLoginUserName() {
        return mLoginUserName;
    }

    /**
     * 设置登录用户名
     *
     * @param loginUserName
     */
    public void setLoginUserName(String loginUserName) {
        mLoginUserName = loginUserName;
    }

    /**
     * 获取登录密码
     *
     * @return
     */
    public String getLoginPassWord() {
        return mLoginPassWord;
    }

    /**
     * 设置登录密码
     *
     * @param loginPassWord
     */
    public void setLoginPassWord(String loginPassWord) {
        mLoginPassWord = loginPassWord;
    }

    /**
     * 设置用户登录状态
     *
     * @param loginStatus
     */
    public void setLoginStatus(EnumLoginStatus loginStatus) {
        mLoginStatus = loginStatus;
    }

    /**
     * 获取用户登录状态
     *
     * @return
     */
    public EnumLoginStatus getLoginStatus() {
        return mLoginStatus;
    }



    /**
     * Clears only name and password; mLoginUserPhone keeps its value.
     */
    private void clearUser() {
        mLoginPassWord = "";
        mLoginUserName = "";
    }

    /**
     * 下载保存大图地址
     */
    public static String MTC_DOWNLOAD_PATH;
    /**
     * 下载保存缩略图地址
     */
    public static String MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH;
    public static String MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH;

    /**
     * log日志
     */
    public static String MTC_LOG_PATH;
    public static String MTC_CRASH_LOG_PATH;
    /**
     * 版本更新下载地址
     */
    public static String MTC_DOWNLOAD_APP_UPDATE_PATH;
    /**
     * 组件通讯录缓存地址
     */
    public static String MTC_DATA_PATH;
    /**
     * 个人信息地址
     */
    public static String MTC_PROFILE_PATH;
    /**
     * 应用内邮件附件缓存 目录
     */
    public static String MTC_DATA_EMAIL_PATH;
}
