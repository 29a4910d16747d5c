/*
 * Describes a voice-mail message built from a local file or from a name and URI, each with a
 * duration, and tagged with the voice-mail type code.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 语音信箱消息，duration为时长（秒）
 */
public class VoiceMailMessageBody extends FileMessageBody {
    private int duration;

    public VoiceMailMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    public VoiceMailMessageBody(String fileName, String originalUri, int duration) {
        // No length is known in this form, so zero is passed as the file length.
        super(fileName, 0, originalUri);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_VOICE_MAIL;
    }
}
