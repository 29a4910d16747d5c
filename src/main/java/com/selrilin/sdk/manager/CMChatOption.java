/*
 * Exposes one global send option, read through a static getter and false by default.
 */
package com.selrilin.sdk.manager;

/**
 * 消息发送选项
 */
public class CMChatOption {
    /**
     * 为 true 时单聊消息同时请求送达和已读回执
     */
    private static boolean requireReadedAck = false;

    public static boolean isRequireReadedAck() {
        return requireReadedAck;
    }
}
