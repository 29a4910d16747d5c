/*
 * Group event carrying the group ID and the new name, both fixed at construction.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 修改群名消息
 */
public class SetNameMessage extends GroupInfo{
	private String groupName;

	public SetNameMessage(String groupId, String groupName) {
		super(groupId);
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

}
