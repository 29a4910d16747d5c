/*
 * Wraps an SMS text as the content string; getMessageContent returns that same string, and
 * getContentType marks the body as an SMS message.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

/**
 * 短信消息
 */
public class SMSMessageBody extends MessageBody {

    public SMSMessageBody(String messageContent) {
        content = messageContent;
    }

    public String getMessageContent() {
        return content;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_SMS;
    }
}
