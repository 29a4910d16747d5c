/*
 * Group event that carries only the ID of the group that was left.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 退群消息
 */
public class ExitGroupMessage extends GroupInfo{

	public ExitGroupMessage(String groupId) {
		super(groupId);
	}

}
