/*
 * Keeps each logged-in user's recent-conversation list in the recent table: saveRecent upserts one
 * row per conversation and getRecentList returns all of a user's rows for MsgFragActivity to sort
 * and show.
 */
package com.gw.baidu.push.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gw.baidu.push.entity.RecentMsgItem;

import java.util.ArrayList;
import java.util.List;

public class RecentGroupDB {
	private DBHelper helper;

	public RecentGroupDB(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存最近会话：每个登录用户的每个会话一行，收到新消息时更新
	 */
	public void saveRecent(RecentMsgItem item) {
		ContentValues values = new ContentValues();
		values.put("userName", item.getUserName());
		values.put("nick", item.getNick());
		values.put("groupId", item.getGroupId());
		values.put("groupName", item.getGroupName());
		values.put("headImg", item.getHeadImg());
		values.put("newsfrom", item.getNewsfrom());
		values.put("message", item.getMessage());
		values.put("newNum", item.getNewNum());
		values.put("time", item.getTime());
		values.put("flag", item.getFlag());
		values.put("loginUser", item.getLoginUser());
		values.put("isTop", item.getIsTop());
		values.put("isNotice", item.getIsNotice());
		// 单聊以用户名、群聊以群组ID区分会话
		String where = item.getFlag() == 1 ? "groupId = ?" : "userName = ?";
		String key = item.getFlag() == 1 ? item.getGroupId() : item.getUserName();
		SQLiteDatabase db = helper.getWritableDatabase();
		// Example: a group item with groupId "g1", flag 1 and loginUser "u" updates the row
		// matching all three; if none matched, a new row is inserted. Every column, message and
		// time included, is overwritten.
		int rows = db.update("recent", values, where + " AND flag = ? AND loginUser = ?",
				new String[] { key, String.valueOf(item.getFlag()), item.getLoginUser() });
		if (rows == 0) {
			db.insert("recent", null, values);
		}
	}

	/**
	 * 登录用户的最近会话
	 */
	public List<RecentMsgItem> getRecentList(String loginUser) {
		// Rows come back in no set order; the caller sorts them.
		List<RecentMsgItem> list = new ArrayList<RecentMsgItem>();
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT userName, nick, groupId, groupName, headImg, newsfrom, message, newNum,"
						+ " time, flag, loginUser, isTop, isNotice FROM recent WHERE loginUser = ?",
				new String[] { loginUser });
		while (c.moveToNext()) {
			list.add(new RecentMsgItem(c.getString(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7),
					c.getLong(8), c.getInt(9), c.getString(10), c.getInt(11), c.getInt(12)));
		}
		c.close();
		return list;
	}
}
