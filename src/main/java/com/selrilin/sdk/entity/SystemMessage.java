/*
 * Holder for one system message. Sender and time are set at construction, while type, content and
 * packet ID are set afterwards; content stays null until setContent is called.
 */
package com.selrilin.sdk.entity;

/**
 * 公众号推送的系统消息
 */
public class SystemMessage {
    private String from;
    private long time;
    private String type;
    private String content;
    private String packetId;

    public SystemMessage(String from, long time) {
        this.from = from;
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }
}
