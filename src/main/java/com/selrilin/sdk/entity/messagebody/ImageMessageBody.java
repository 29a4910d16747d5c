/*
 * Image body that adds medium and small links plus pixel size to FileMessageBody. The File
 * constructor leaves both extra links null until they are set. The link constructor records all
 * three links with file length 0. The content type is TYPE_PIC.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 图片消息：原图、中图、缩略图链接及宽高
 */
public class ImageMessageBody extends FileMessageBody {
    private String middleUri;
    private String smallUri;
    private int width;
    /**
     * Neither constructor sets width or height, so both stay 0 until their setters are called.
     */
    private int height;

    public ImageMessageBody(File file) {
        super(file);
    }

    public ImageMessageBody(String fileName, String originalUri, String middleUri, String smallUri) {
        super(fileName, 0, originalUri);
        this.middleUri = middleUri;
        this.smallUri = smallUri;
    }

    public String getMiddleUri() {
        return middleUri;
    }

    public void setMiddleUri(String middleUri) {
        this.middleUri = middleUri;
    }

    public String getSmallUri() {
        return smallUri;
    }

    public void setSmallUri(String smallUri) {
        this.smallUri = smallUri;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getContentType() {
        return MessageConstants.Message.TYPE_PIC;
    }
}
