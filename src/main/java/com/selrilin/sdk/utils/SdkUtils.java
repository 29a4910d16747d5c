/*
 * Gathers static helpers that validate user input with regular expressions and convert between
 * plain user or group IDs and full JIDs, using CMChatConfig's appkey and service names.
 * getStringWithAppkey and getJidWithServiceName build addresses, while getAddressFromString,
 * getUserNameFromUserId and getId_NickFromString take them apart again. It also holds the
 * logged-in user's JID and phone as static fields and wires the contact and message listeners in
 * addListeners.
 */
package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.List;

/**
 * 参数校验及地址转换工具。用户 U 的JID节点为 appkey + "_" + U，群成员昵称为 "id 昵称"
 */
public class SdkUtils {

    /**
     * 当前登录用户的完整JID，登录成功后设置
     */
    public static String myJid;
    /**
     * 当前登录用户的手机号，发短信消息时取一次
     */
    public static String myPhone;

    /**
     * 6位数字后加2位字母
     */
    public static boolean checkAppKey(String appKey) {
        // Trimmed before matching, so surrounding spaces are accepted; "123456ab" passes and
        // "12345ab" fails.
        return appKey != null && appKey.trim().matches("\\d{6}[a-zA-Z]{2}");
    }

    /**
     * 长度是6到24位的字母或者数字
     */
    public static boolean checkUserName(String userName) {
        // Not trimmed, so any space fails; matches requires the whole string to fit the pattern.
        return userName != null && userName.matches("[a-zA-Z0-9]{6,24}");
    }

    public static boolean checkUserNameList(List<String> userNames) {
        // A null or empty list is invalid, and one bad name rejects the whole list.
        if (userNames == null || userNames.isEmpty()) {
            return false;
        }
        for (String userName : userNames) {
            if (!checkUserName(userName)) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPassWord(String passWord) {
        return checkPassWord(passWord, true);
    }

    /**
     * 密码不能包含空格；checkLength 为 true 时长度须为6到16位
     */
    public static boolean checkPassWord(String passWord, boolean checkLength) {
        // Null or empty fails first, then any space character; with checkLength false only these
        // two rules apply.
        if (TextUtils.isEmpty(passWord) || passWord.matches(".*\\s.*")) {
            return false;
        }
        // Length counts chars, so a 16-character password passes and a 17-character one fails.
        return !checkLength || (passWord.length() >= 6 && passWord.length() <= 16);
    }

    /**
     * 昵称去掉首尾空格后为1到20个字符
     */
    public static boolean checkNickName(String nickName) {
        // Length is measured after trimming, so "  Ann  " counts as 3 and a string of only spaces
        // fails.
        return nickName != null && nickName.trim().length() > 0 && nickName.trim().length() <= 20;
    }

    /**
     * 返回去掉首尾空格的群名，为空时抛出异常
     */
    public static String checkGroupName(String groupName) {
        if (groupName == null || groupName.trim().length() == 0) {
            throw new IllegalArgumentException("群名不能为空");
        }
        // Callers get the trimmed name, so " team " becomes "team".
        return groupName.trim();
    }

    /**
     * 4位数字
     */
    public static boolean checkVerificationCode(String code) {
        return code != null && code.matches("\\d{4}");
    }

    public static boolean isMobileNO(String phoneNumber) {
        // Eleven digits: a 1, then a digit from 3 to 9, then nine more.
        return phoneNumber != null && phoneNumber.matches("1[3-9]\\d{9}");
    }

    /**
     * "alice" 得到 "100001ab_alice"
     */
    public static String getStringWithAppkey(String userName) {
        // No check is made on userName; getUserNameFromUserId strips this same prefix again.
        return CMChatConfig.appKey + "_" + userName;
    }

    /**
     * 用户得到 "appkey_id@服务名"，群得到 "群ID@conference.服务名"
     */
    public static String getJidWithServiceName(String id, boolean isGroup) {
        if (isGroup) {
            return id + "@" + CMChatConfig.ServerConfig.xmppConferenceServiceName;
        }
        return getStringWithAppkey(id) + "@" + CMChatConfig.ServerConfig.xmppServiceName;
    }

    /**
     * isGroup 为 true 时取群ID，如 "an1@conference.im/u1 Ann" 得到 "an1"；
     * 否则群地址取资源部分 "u1 Ann"，用户地址取不带appkey的用户名，如 "100001ab_u1@im/Smack" 得到 "u1"
     */
    public static String getAddressFromString(String address, boolean isGroup) {
        // Only the first @ counts in both branches.
        int at = address.indexOf("@");
        if (isGroup) {
            // Group mode keeps everything before the @, or the whole string when there is none.
            return at == -1 ? address : address.substring(0, at);
        }
        // A conference address is treated as a room occupant, so its resource such as "u1 Ann" is
        // returned.
        if (at != -1 && address.indexOf("@conference.") == at) {
            return getId_NickFromString(address);
        }
        return getUserNameFromUserId(address);
    }

    /**
     * 去掉服务名、资源和appkey前缀，"100001ab_u1@im/Smack" 得到 "u1"
     */
    public static String getUserNameFromUserId(String userId) {
        String name = userId;
        // The resource is cut first so that an @ inside it cannot be taken as the domain
        // separator.
        int index = name.indexOf("/");
        if (index != -1) {
            name = name.substring(0, index);
        }
        index = name.indexOf("@");
        if (index != -1) {
            name = name.substring(0, index);
        }
        String prefix = CMChatConfig.appKey + "_";
        // The appkey prefix is removed only when present, so names carrying another prefix keep
        // it.
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    /**
     * 取JID的资源部分，"100001ab_u1@im/u1 Ann" 得到 "u1 Ann"
     */
    public static String getId_NickFromString(String jid) {
        int index = jid.indexOf("/");
        // No resource gives an empty string; only the first slash splits, so later slashes stay in
        // the result.
        return index == -1 ? "" : jid.substring(index + 1);
    }

    /**
     * 注册联系人监听和消息监听
     */
    public static void addListeners(CMContactListener contactListener,
                                    CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack) {
        // Both managers come from CMIMHelper; the contact listener only attaches when a connection
        // already exists.
        CMIMHelper.getCmContactManager().addContactListener(contactListener);
        CMIMHelper.getCmMessageManager().addMessageListener(messageReceivedCallBack);
    }
}
