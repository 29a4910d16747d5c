/*
 * Describes a video message built either from a local file plus duration, or from a name, URI,
 * thumbnail URL, length and duration. The file form leaves the thumbnail URL null until
 * setThumbnailUrl is called, and getContentType marks the body as video.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 视频消息：视频链接、缩略图链接、时长（秒）
 */
public class VideoMessageBody extends FileMessageBody {
    private String thumbnailUrl;
    private int duration;

    public VideoMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    public VideoMessageBody(String fileName, String originalUri, String thumbnailUrl, int fileLength, int duration) {
        // The int length is passed on unchanged as the superclass file length.
        super(fileName, fileLength, originalUri);
        this.thumbnailUrl = thumbnailUrl;
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_VIDEO;
    }
}
