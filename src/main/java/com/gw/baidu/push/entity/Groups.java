/*
 * Value holder for a group ID and name; only the name has a getter.
 */
package com.gw.baidu.push.entity;

/**
 * 群组，没有记录时各字段为null
 */
public class Groups {
	private String groupId;
	private String groupName;

	public Groups() {
	}

	public Groups(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
