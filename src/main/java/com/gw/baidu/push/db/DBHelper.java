/*
 * Creates the SQLite database push.db at version 1 with six tables: user and groups keyed by name
 * and ID, and notify, message, msgstate and recent. Each DB class takes this helper and opens the
 * database through it.
 */
package com.gw.baidu.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的数据库，各DB类共用
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "push.db";
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when push.db does not exist yet, so while VERSION stays 1 schema
		// changes here reach no installed database.
		db.execSQL("CREATE TABLE user (userName TEXT PRIMARY KEY, nick TEXT)");
		db.execSQL("CREATE TABLE groups (groupId TEXT PRIMARY KEY, groupName TEXT)");
		// notify and message use an autoincrement _id, so each insert adds a row; msgstate and
		// recent have no key at all, which is why RecentGroupDB updates before inserting.
		db.execSQL("CREATE TABLE notify (_id INTEGER PRIMARY KEY AUTOINCREMENT, fromUser TEXT,"
				+ " content TEXT, groupName TEXT, groupId TEXT, time TEXT, reason TEXT, type TEXT, extra TEXT)");
		// 消息，msgKey 单聊为对方用户名，群聊为群组ID
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgKey TEXT,"
				+ " fromUser TEXT, nick TEXT, content TEXT, groupId TEXT,"
				+ " originalUri TEXT, time INTEGER, chatType INTEGER, contentType INTEGER,"
				+ " isRead INTEGER, status INTEGER)");
		// 会话的置顶与通知设置
		db.execSQL("CREATE TABLE msgstate (msgKey TEXT, flag INTEGER, loginUser TEXT,"
				+ " isTop INTEGER, isNotice INTEGER)");
		// 最近会话，每个登录用户每个会话一行
		db.execSQL("CREATE TABLE recent (userName TEXT, nick TEXT, groupId TEXT, groupName TEXT,"
				+ " headImg TEXT, newsfrom TEXT, message TEXT, newNum INTEGER, time INTEGER,"
				+ " flag INTEGER, loginUser TEXT, isTop INTEGER, isNotice INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
