/*
 * Carries the details of a file-type chat message as a Smack packet extension: name, type, size,
 * audio duration, original, middle and small links, image size and location. Callers build it with
 * a name and type, fill optional values through setters, and Smack serialises it by calling toXML.
 * toXML writes one child element per value inside an x element in the extension namespace. Numbers
 * use -1, and the coordinates -10000, as an unset marker so toXML can leave them out. Every value
 * stays mutable, so what is set when toXML runs is what gets sent.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 消息扩展类 ,用于封装发送了文件类型的消息,<x>(原始链接)</x><x>(中链接)</x><x>(小链接)</x>
 */
public class FileMessageExtention implements PacketExtension {
	private String fileName;// 名字里带后缀的文件名
	/**
	 * Unset marker -1; toXML writes fileLength only when it differs from -1, so a real length of 0
	 * is still sent.
	 */
	private long fileLength = -1;// 文件大小
	private int duration = -1;// 音频时长
	private String original_link;// 原始文件链接
	private String middle_link;// 中链接--图片
	private String small_link;// 小链接--图片
	/**
	 * Both start at -1; toXML writes width and height as a pair only when neither is -1, so
	 * setting just one of them sends neither.
	 */
	private int width = -1, height = -1;// 图片的宽和高
	private int fileType = -1;// 业务标识
	/**
	 * Coordinates start at -10000, below any valid degree value; toXML sends them only when both
	 * are above it, e.g. latitude 31.2 with longitude still -10000 sends neither.
	 */
	private double latitude = -10000, longitude = -10000;// 地理位置经度、纬度
	private String locationDesc;// 地理位置描述

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:fileMessageExtention";
	public static final String FILENAME = "fileName";
	public static final String FILELENGTH = "fileLength";
	public static final String FILETYPE = "fileType";
	public static final String ORIGINAL = "original_link";
	public static final String MIDDLE = "middle_link";
	public static final String SMALL = "small_link";
	public static final String MEASURE = "measure";
	public static final String DURATION = "duration";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String LOCATION_DESC = "location_desc";

	/**
	 * 文件扩展
	 * 
	 * @param fileName
	 * @param fileType
	 */
	public FileMessageExtention(String fileName, int fileType) {
		// Only name and type are set here; every other value keeps its unset marker until its
		// setter is called.
		this.fileName = fileName;
		this.fileType = fileType;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getFileName() {
		return fileName;
	}

	public String getOriginal_link() {
		return original_link;
	}

	public String getSmall_link() {
		return small_link;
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

	public void setSmall_link(String small_link) {
		this.small_link = small_link;
	}

	public String getMiddle_link() {
		return middle_link;
	}

	public int getFileType() {
		return fileType;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setOriginal_link(String original_link) {
		this.original_link = original_link;
	}

	public void setMiddle_link(String middle_link) {
		this.middle_link = middle_link;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setLatitude(double lat) {
		this.latitude = lat;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longi) {
		this.longitude = longi;
	}

	public double getlongitude() {
		return longitude;
	}

	public void setLocationDesc(String desc) {
		this.locationDesc = desc;
	}

	public String getLocationDesc() {
		return locationDesc;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"")
				.append(NAMESPACE).append("\">");

		// fileName and, further down, locationDesc pass through escapeForXML so characters such as
		// < or & in user text cannot break the element; the links and numbers are appended
		// unchanged.
		buf.append("<").append(FILENAME).append(">").append(StringUtils.escapeForXML(fileName))
				.append("</").append(FILENAME).append(">");
		buf.append("<").append(FILETYPE).append(">").append(fileType)
				.append("</").append(FILETYPE).append(">");
		buf.append("<").append(ORIGINAL).append(">").append(original_link)
				.append("</").append(ORIGINAL).append(">");
		// Middle and small links are optional and are left out when null or empty, while the
		// original link above is always written.
		if (null != middle_link && !middle_link.equals("")) {
			buf.append("<").append(MIDDLE).append(">").append(middle_link)
					.append("</").append(MIDDLE).append(">");
		}
		if (null != small_link && !small_link.equals("")) {
			buf.append("<").append(SMALL).append(">").append(small_link)
					.append("</").append(SMALL).append(">");
		}
		if (fileLength != -1) {
			buf.append("<").append(FILELENGTH).append(">").append(fileLength)
					.append("</").append(FILELENGTH).append(">");
		}
		if (duration != -1) {
			buf.append("<").append(DURATION).append(">").append(duration)
					.append("</").append(DURATION).append(">");
		}
		if (width != -1 && height != -1) {
			buf.append("<").append(WIDTH).append(">").append(width).append("</")
					.append(WIDTH).append(">");
			buf.append("<").append(HEIGHT).append(">").append(height)
					.append("</").append(HEIGHT).append(">");
		}
		if (latitude > -10000 && longitude > -10000) {
			buf.append("<").append(LATITUDE).append(">").append(latitude)
					.append("</").append(LATITUDE).append(">");
			buf.append("<").append(LONGITUDE).append(">").append(longitude)
					.append("</").append(LONGITUDE).append(">");
		}
		// Unlike the links, an empty location description is still written; only null leaves it
		// out.
		if (null != locationDesc) {
			buf.append("<").append(LOCATION_DESC).append(">")
					.append(StringUtils.escapeForXML(locationDesc)).append("</").append(LOCATION_DESC)
					.append(">");
		}
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}

}
