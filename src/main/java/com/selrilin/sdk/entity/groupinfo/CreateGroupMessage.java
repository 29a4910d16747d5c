/*
 * Group event carrying the group ID, through GroupInfo, together with the created group itself.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMGroup;

/**
 * 创群消息
 */
public class CreateGroupMessage extends GroupInfo{
	private CMGroup group;

	public CreateGroupMessage(String groupId, CMGroup group) {
		super(groupId);
		this.group = group;
	}

}
