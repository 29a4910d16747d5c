/*
 * Writes Notify objects to the notify table, one new row per call.
 */
package com.gw.baidu.push.db;

import android.content.ContentValues;

import com.gw.baidu.push.entity.Notify;

public class NotifyDB {
	private DBHelper helper;

	public NotifyDB(DBHelper helper) {
		this.helper = helper;
	}

	public void addNotify(Notify notify) {
		ContentValues values = new ContentValues();
		values.put("fromUser", notify.getFrom());
		values.put("content", notify.getContent());
		values.put("groupName", notify.getGroupName());
		values.put("groupId", notify.getGroupId());
		values.put("time", notify.getTime());
		values.put("reason", notify.getReason());
		values.put("type", notify.getType());
		values.put("extra", notify.getExtra());
		// No duplicate check: the autoincrement _id makes every call add a row, and time is stored
		// as the given text.
		helper.getWritableDatabase().insert("notify", null, values);
	}
}
