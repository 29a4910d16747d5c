/*
 * Looks up a contact's nick in the user table by user name, returning an empty User with a null
 * nick when no row exists.
 */
package com.gw.baidu.push.db;

import android.database.Cursor;

import com.gw.baidu.push.entity.User;

public class UserDB {
	private DBHelper helper;

	public UserDB(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * 没有记录时返回空的User
	 */
	public User getUser(String userName) {
		User user = new User();
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT nick FROM user WHERE userName = ?", new String[] { userName });
		if (c.moveToFirst()) {
			user = new User(userName, c.getString(0));
		}
		c.close();
		return user;
	}
}
