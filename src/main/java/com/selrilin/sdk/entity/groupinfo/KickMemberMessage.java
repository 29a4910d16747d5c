/*
 * Group-info entity for a kick-member message that only passes the group id to GroupInfo.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群踢人消息
 */
public class KickMemberMessage extends GroupInfo{

	public KickMemberMessage(String groupId) {
		super(groupId);
	}

}
