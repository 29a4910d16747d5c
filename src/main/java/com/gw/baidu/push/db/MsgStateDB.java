/*
 * Reads a conversation's top and notice settings from msgstate by key and chat flag.
 */
package com.gw.baidu.push.db;

import android.database.Cursor;

import com.gw.baidu.push.entity.RecentMsgItem;

public class MsgStateDB {
	private DBHelper helper;

	public MsgStateDB(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * 会话的置顶与通知设置，key 单聊为用户名、群聊为群组ID，flag 0 单聊 1 群聊；没有设置时返回null
	 */
	public RecentMsgItem getStateItem(String key, int flag) {
		RecentMsgItem item = null;
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT loginUser, isTop, isNotice FROM msgstate WHERE msgKey = ? AND flag = ?",
				new String[] { key, String.valueOf(flag) });
		// Only the first matching row is used; the key goes into userName or groupId by flag and
		// the other side is left empty.
		if (c.moveToFirst()) {
			item = new RecentMsgItem(flag == 0 ? key : "", flag == 1 ? key : "", flag,
					c.getString(0), c.getInt(1), c.getInt(2));
		}
		c.close();
		return item;
	}
}
