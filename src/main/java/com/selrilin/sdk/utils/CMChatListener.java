/*
 * Groups the SDK's listener interfaces for sending, connection state, contacts, groups,
 * registration and incoming messages. CallBack extends Parcelable, and CMCallBack implements its
 * two Parcelable methods with no-op bodies. Subclasses of CMCallBack therefore only supply the
 * three send events.
 */
package com.selrilin.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrilin.sdk.business.RegisterForm;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;

import java.util.List;

public class CMChatListener {

    /**
     * Notifies that the account was signed in elsewhere.
     */
    public interface OnReLoginListener {
        public void onAccountConflict();
    }

    /**
     * 定义CallBack 监听回调
     */
    public abstract static class CMCallBack implements CallBack {

        /**
         * Zero means the parcel holds no special objects such as file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, so a parcelled callback carries none of its subclass's fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * 发送回调
         *
         * @param message 发送的消息
         */
        public abstract void onSuccess(CMMessage message);

        /**
         * 发送错误回调
         *
         * @param message
         * @param errorMessage
         */
        public abstract void onError(CMMessage message, String errorMessage);

        /**
         * 发送进度
         *
         * @param message
         * @param progress
         */
        public abstract void onProgress(CMMessage message, int progress);
    }

    /**
     * XMPP连接监听器
     */
    public interface OnConnectionListener {
        /**
         * Reports connection loss and recovery, plus the two account events that also exist as
         * broadcast actions in CMChatConstant.
         */
        public void onDisConnected();

        public void onReConnected();

        public void onAccountConflict();

        public void onAccountDestroyed();
    }

    /**
     * SDK监听端口
     *
     */
    public interface OnPortListener {
        /**
         * Delivers a port number as an int.
         */
        void onResult(int port);
    }

    /**
     * 好友列表相关监听
     */

    public interface OnContactListener {
        /**
         * Success gets the contact list; failure gets an error text.
         */
        void onSuccess(List<CMContact> contactList);

        void onFailed(String errorMessage);
    }

    /**
     * 群组相关监听
     */
    public interface OnGroupListener {
        /**
         * Success gets the group list; failure gets an error text.
         */
        void onSuccess(List<CMGroup> groupList);

        void onFailed(String errorMessage);
    }

    /**
     * 注册相关监听
     */
    public interface OnCMRegisterListener {
        /**
         * Success gets the completed RegisterForm; failure gets an error text.
         */
        void onSuccess(RegisterForm registerForm);

        void onFailed(String errorMessage);

    }

    /**
     * 好友操作相关的监听
     */
    public interface OnCMListener {
        /**
         * Success carries no data; failure gets an error text.
         */
        void onSuccess();

        void onFailed(String errorMessage);
    }

    /**
     * 消息接收监听
     */
    public interface CMMessageReceivedCallBack {
        /**
         * 接收chat消息
         *
         * @param message
         */
        void onReceivedChatMessage(CMMessage message);

        /**
         * 接收groupchat消息
         *
         * @param message
         */
        void onReceivedGroupChatMessage(CMMessage message);

        /**
         * 接收ackMessage消息
         *
         * @param ackMessage
         */
        void onReceivedAckMessage(AckMessage ackMessage);

        /**
         * 发起好友操作请求消息
         *
         * @param systemMessage
         */
        void onReceivedSystemMessage(SystemMessage systemMessage);

        /**
         * 群消息事件
         *
         * @param cmMessage
         * @param groupName
         * @param cmMemberList
         */
        void onReceivedAddMembersMessage(CMMessage cmMessage, String groupName, List<CMMember> cmMemberList);

        /**
         * 创群消息事件
         *
         * @param cmMessage
         * @param cmGroup
         */
        void onReceivedCreateGroupMessage(CMMessage cmMessage, CMGroup cmGroup);

        /**
         * 退群消息事件
         *
         * @param cmMessage
         * @param groupName
         */
        void onReceivedExitGroupMessage(CMMessage cmMessage, String groupName);

        /**
         * 修改群名称消息
         *
         * @param cmMessage
         * @param newGroupName
         * @param oldGroupName
         */
        void onReceivedSetGroupNameMessage(CMMessage cmMessage, String newGroupName, String oldGroupName);

        /**
         * Receives a message together with an int count.
         */
        void onReceivedToPullMessages(CMMessage cmMessage, int count);

    }


    /**
     * 定义SDK消息回调接口
     */
    public interface CallBack extends Parcelable {
        /**
         * 发送回调
         *
         * @param message 发送的消息
         */
        void onSuccess(CMMessage message);

        /**
         * 发送错误回调
         *
         * @param message
         * @param errorMessage
         */
        void onError(CMMessage message, String errorMessage);

        /**
         * 发送进度
         *
         * @param message
         * @param progress
         */
        void onProgress(CMMessage message, int progress);

    }
}
