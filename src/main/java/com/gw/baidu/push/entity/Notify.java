/*
 * Immutable holder for one notification: every field is set once by the constructor and read
 * through getters, which NotifyDB.addNotify copies column by column into the notify table.
 */
package com.gw.baidu.push.entity;

/**
 * 好友与群组的通知
 */
public class Notify {
	private String from;// 发起人
	private String content;// 通知内容
	private String groupName;
	private String groupId;
	/**
	 * Kept as a string, matching the TEXT time column, not a numeric timestamp.
	 */
	private String time;
	private String reason;// 附言
	private String type;// 通知类型
	/**
	 * Stored untouched in the extra column.
	 */
	private String extra;

	public Notify(String from, String content, String groupName,
			String groupId, String time, String reason, String type,
			String extra) {
		this.from = from;
		this.content = content;
		this.groupName = groupName;
		this.groupId = groupId;
		this.time = time;
		this.reason = reason;
		this.type = type;
		this.extra = extra;
	}

	public String getFrom() {
		return from;
	}

	public String getContent() {
		return content;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTime() {
		return time;
	}

	public String getReason() {
		return reason;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}
}
