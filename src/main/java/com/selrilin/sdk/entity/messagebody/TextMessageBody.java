package com.selrilin.sdk.entity.messagebody;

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
        return 0;
    }
}
