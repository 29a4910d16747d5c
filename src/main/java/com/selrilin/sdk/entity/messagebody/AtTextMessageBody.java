/*
 * Text body for a group message that mentions users. The text is kept in the inherited content
 * field and the mentioned user names in a list. getContentType reports TYPE_AT_TEXT, which the
 * outgoing CMMessage constructor copies into the message.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.util.List;

/**
 * 群聊中@他人的文本消息
 */
public class AtTextMessageBody extends MessageBody {
    private List<String> atUsernames;

    public AtTextMessageBody(String messageContent, List<String> atUsernames) {
        content = messageContent;
        this.atUsernames = atUsernames;
    }

    public String getMessageContent() {
        return content;
    }

    public List<String> getAtUsernames() {
        return atUsernames;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_AT_TEXT;
    }
}
