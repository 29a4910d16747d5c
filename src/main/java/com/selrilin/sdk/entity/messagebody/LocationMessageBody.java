/*
 * Holds a location message: coordinates, an address text and the local path of a snapshot image,
 * which becomes the content. When a path is given, the inherited file name and length are filled
 * from it. Width and height start at zero until their setters are called, and getContentType tags
 * the body as a location message.
 */
package com.selrilin.sdk.entity.messagebody;

import com.selrilin.sdk.business.MessageConstants;

import java.io.File;

/**
 * 地理位置消息：经纬度、地址描述，content为位置截图的本地路径
 */
public class LocationMessageBody extends FileMessageBody {
    private double latitude;
    private double longitude;
    private String address;
    private int width;
    private int height;

    public LocationMessageBody(double latitude, double longitude, String address, String filePath) {
        // Starts with no name, zero length and no URI; the file fields are filled below only when
        // a path exists.
        super(null, 0, null);
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        content = filePath;
        if (filePath != null) {
            File file = new File(filePath);
            fileName = file.getName();
            // File.length() returns 0 for a file that does not exist, so a missing snapshot leaves
            // the length at zero.
            fileLength = file.length();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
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
        return MessageConstants.Message.TYPE_LOCATION;
    }
}
