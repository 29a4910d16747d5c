/*
 * Value object for a read receipt: to and guid are fixed at construction, while from stays null
 * until setFrom fills it in.
 */
package com.selrilin.sdk.entity;

/**
 * 已读回执：to为会话对方，guid为已读消息的服务器编号
 */
public class AckMessage {
    private String to;
    private String from;
    private long guid;

    public AckMessage(String to, long guid) {
        this.to = to;
        this.guid = guid;
    }

    public String getTo() {
        return to;
    }

    public long getGuid() {
        return guid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
