/*
 * Base class of the group events. It holds the group ID that each subclass passes up, and that ID
 * cannot change afterwards.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群消息所属的群
 */
public class GroupInfo {
	private String groupId;

	public GroupInfo(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

}
