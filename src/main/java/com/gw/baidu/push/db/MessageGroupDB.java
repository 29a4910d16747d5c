/*
 * Stores chat messages in the message table, each under a key naming its conversation.
 * ChatActivity saves and lists them and marks a conversation read; MsgFragActivity counts unread
 * rows per key for its list.
 */
package com.gw.baidu.push.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.gw.baidu.push.server.MsgApi;
import com.selrilin.sdk.business.MessageConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息，key 单聊为对方用户名，群聊为群组ID
 */
public class MessageGroupDB {
	private DBHelper helper;

	public MessageGroupDB(DBHelper helper) {
		this.helper = helper;
	}

	public void saveCMMsg(MsgApi msg, String key) {
		ContentValues values = new ContentValues();
		// The key is stored apart from the message fields and is not read back into MsgApi.
		values.put("msgKey", key);
		values.put("fromUser", msg.getCMMsg_FROM());
		values.put("nick", msg.getCMMsg_Nick());
		values.put("content", msg.getCMMsg_CONTENT());
		values.put("groupId", msg.getCMMsg_GROUP_ID());
		values.put("originalUri", msg.getCMMsg_ORIGINAL_URI());
		values.put("time", msg.getCMMsg_TIME());
		values.put("chatType", msg.getCMMsg_CHAT_TYPE());
		values.put("contentType", msg.getCMMsg_CONTENT_TYPE());
		values.put("isRead", msg.getCMMsg_READ());
		values.put("status", msg.getCMMsg_STATUS());
		helper.getWritableDatabase().insert("message", null, values);
	}

	/**
	 * 未读消息条数
	 */
	public int getUnReadCMMsg(String key) {
		// UNREAD is bound as text; the INTEGER affinity of isRead makes SQLite compare it as a
		// number.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM message WHERE msgKey = ? AND isRead = ?",
				new String[] { key, String.valueOf(MessageConstants.Message.UNREAD) });
		// COUNT(*) always yields one row, 0 when nothing matches, so there is a first row to read.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * 会话的全部消息，按保存顺序
	 */
	public List<MsgApi> getCMMsgList(String key) {
		List<MsgApi> list = new ArrayList<MsgApi>();
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT fromUser, nick, content, groupId, originalUri, time,"
						+ " chatType, contentType, isRead, status FROM message WHERE msgKey = ? ORDER BY _id",
				new String[] { key });
		// ORDER BY _id gives insertion order, so the chat shows messages in the order they were
		// saved, not by their time field.
		while (c.moveToNext()) {
			MsgApi msg = new MsgApi();
			msg.setCMMsg_FROM(c.getString(0));
			msg.setCMMsg_Nick(c.getString(1));
			msg.setCMMsg_CONTENT(c.getString(2));
			msg.setCMMsg_GROUP_ID(c.getString(3));
			msg.setCMMsg_ORIGINAL_URI(c.getString(4));
			msg.setCMMsg_TIME(c.getLong(5));
			msg.setCMMsg_CHAT_TYPE(c.getInt(6));
			msg.setCMMsg_CONTENT_TYPE(c.getInt(7));
			msg.setCMMsg_READ(c.getInt(8));
			msg.setCMMsg_STATUS(c.getInt(9));
			list.add(msg);
		}
		c.close();
		return list;
	}

	/**
	 * 会话的消息全部标为已读
	 */
	public void setCMMsgRead(String key) {
		ContentValues values = new ContentValues();
		values.put("isRead", MessageConstants.Message.READ);
		// Every row of the key is updated whatever its current state, and the changed count is not
		// returned.
		helper.getWritableDatabase().update("message", values, "msgKey = ?", new String[] { key });
	}
}
