/*
 * Wraps plain chat text as the content string; getMessageContent returns that same string, and
 * getContentType marks the body as a text message.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

/**
 * 文本消息
 */
public class TextMessageBody extends MessageBody {

    public TextMessageBody(String messageContent) {
        content = messageContent;
    }

    public String getMessageContent() {
        return content;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_TEXT;
    }
}
