/*
 * Body for a file message and the base class of the audio and image bodies. The File constructor
 * reads the path, name and length from disk when it is called. The other constructor takes the
 * name, length and link directly and leaves content null. getContentType returns TYPE_FILE unless
 * a subclass overrides it.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 文件消息：发送时content为本地文件路径，上传后originalUri为服务器链接
 */
public class FileMessageBody extends MessageBody {
    protected String fileName;
    protected long fileLength;
    protected String originalUri;

    /**
     * 待发送的本地文件
     */
    public FileMessageBody(File file) {
        // An absolute path keeps the value valid whatever the current working directory is.
        content = file.getAbsolutePath();
        fileName = file.getName();
        // File.length() returns 0 for a missing file, so a bad path gives a length of 0 rather
        // than an error.
        fileLength = file.length();
    }

    public FileMessageBody(String fileName, long fileLength, String originalUri) {
        this.fileName = fileName;
        this.fileLength = fileLength;
        // This constructor never sets content, so only bodies built from a local File carry a
        // local path.
        this.originalUri = originalUri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(String originalUri) {
        this.originalUri = originalUri;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_FILE;
    }
}
