/*
 * Group event that names the group and the members added to it; the list is kept as the reference
 * passed in.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

/**
 * 群加人消息
 */
public class AddMembersMessage extends GroupInfo{
	private List<CMMember> members;

	public AddMembersMessage(String groupId, List<CMMember> members) {
		super(groupId);
		this.members = members;
	}

}
