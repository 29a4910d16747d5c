/*
 * Audio body built on FileMessageBody. One constructor wraps a local file to send; the other
 * describes a remote file by name and link, with file length 0. duration is stored exactly as
 * given, and the content type is TYPE_AUDIO.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 语音消息，duration为时长（秒）
 */
public class AudioMessageBody extends FileMessageBody {
    private int duration;

    public AudioMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    public AudioMessageBody(String fileName, String originalUri, int duration) {
        super(fileName, 0, originalUri);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_AUDIO;
    }
}
