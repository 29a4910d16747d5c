/*
 * Mutable record for one chat message, used for both incoming and outgoing traffic. The packet-ID
 * constructor starts an incoming message whose other fields are filled through setters. The other
 * constructor prepares an outgoing message, copying the content type from its body and stamping
 * the current time. Group events travel as a GroupInfo, and attributes hold any extra key/value
 * data. to has no setter, so only the outgoing constructor can set it.
 */
package com.selrilin.sdk.entity;

import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.MessageBody;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息载体：会话类型（0单聊，1群聊）、内容类型（见MessageConstants.Message.TYPE_*）、收发方及消息体
 */
public class CMMessage {
    private String packetId;
    private int chatType;
    private int contentType;
    private String from;
    private String fromNick;
    private String to;
    private MessageBody messageBody;
    private GroupInfo groupInfo;
    private long time;
    private long guid;
    private int sendOrRecv;
    private int progress;
    /**
     * Starts empty. getAttribute returns null both for an unknown key and for a key stored with a
     * null value.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * 接收的消息
     */
    public CMMessage(String packetId) {
        // chatType, contentType, time and guid stay 0, and every other reference stays null.
        this.packetId = packetId;
    }

    /**
     * 待发送的消息，内容类型取自消息体
     */
    public CMMessage(int chatType, String to, MessageBody messageBody) {
        this.chatType = chatType;
        this.to = to;
        this.messageBody = messageBody;
        // messageBody must be non-null here, and a later setMessageBody does not update
        // contentType.
        this.contentType = messageBody.getContentType();
        // Creation time in milliseconds since the epoch, whereas incoming messages keep 0 until
        // setTime is called.
        this.time = System.currentTimeMillis();
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public String getTo() {
        return to;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public void setSendOrRecv(int sendOrRecv) {
        this.sendOrRecv = sendOrRecv;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
