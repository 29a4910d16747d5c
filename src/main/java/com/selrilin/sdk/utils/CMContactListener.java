package com.selrilin.sdk.utils;

/**
 * 联系人事件监听
 */
public interface CMContactListener {
    /**
     * 好友请求被拒绝
     */
    void onContactRefused(String userName);

    /**
     * 收到好友请求
     */
    void onContactInvited(String userName, String reason);

    /**
     * 被好友删除
     */
    void onContactDeleted(String userName);

    /**
     * 好友请求被同意
     */
    void onContactAgreed(String userName);

    /**
     * 联系人加入通讯录
     */
    void onContactAdded(String userName);

    /**
     * 联系人昵称或手机号更新
     */
    void onContactInfoUpdated(String userName, String nickName, String phone);
}
