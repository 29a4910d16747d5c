/*
 * Reads and writes the groups table: server group lists are upserted by group ID, and a single
 * group is looked up by ID for its name.
 */
package com.gw.baidu.push.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gw.baidu.push.entity.Groups;
import com.selrilin.sdk.entity.CMGroup;

import java.util.List;

public class GroupsDB {
	private DBHelper helper;

	public GroupsDB(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存从服务器获取的群组
	 */
	public void saveGroups(List<CMGroup> groups) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (CMGroup group : groups) {
			ContentValues values = new ContentValues();
			values.put("groupId", group.getGroupId());
			values.put("groupName", group.getGroupName());
			// groupId is the primary key, so REPLACE overwrites an existing group's name; groups
			// missing from the list are not removed.
			db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * 没有记录时返回空的Groups
	 */
	public Groups getGroupsItem(String groupId) {
		// Returned as is when no row matches, so getGroupName then gives null.
		Groups groups = new Groups();
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT groupName FROM groups WHERE groupId = ?", new String[] { groupId });
		if (c.moveToFirst()) {
			groups = new Groups(groupId, c.getString(0));
		}
		c.close();
		return groups;
	}
}
