/*
 * Base of every message body: holds the content string that subclasses set, and each subclass
 * reports its own type code.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 消息体基类：content为文本内容，文件类消息为本地文件路径
 */
public abstract class MessageBody {
    protected String content;

    public String getContent() {
        return content;
    }

    /**
     * 对应 MessageConstants.Message.TYPE_*
     */
    public abstract int getContentType();
}
