/*
 * Plain record of one chat message as the app stores it, built either from an SDK CMMessage or
 * field by field from a message table row. The CMMessage constructor flattens the SDK object: it
 * copies sender, nick, text, time, chat type and content type, takes the audio file URI only from
 * audio bodies, and resolves the group ID. MessageGroupDB writes each field to a column and reads
 * it back through the setters.
 */
package com.gw.baidu.push.server;

import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;

/**
 * 保存到数据库的聊天消息
 */
public class MsgApi {
	private String CMMsg_FROM;// 发送者
	private String CMMsg_Nick;// 发送者昵称
	private String CMMsg_CONTENT;// 文本内容
	private String CMMsg_GROUP_ID;// 群组ID，单聊为""
	private String CMMsg_ORIGINAL_URI;// 语音文件地址
	/**
	 * Copied from CMMessage.getTime; the recent list stores it too.
	 */
	private long CMMsg_TIME;
	private int CMMsg_CHAT_TYPE;// 0 单聊 1 群聊
	private int CMMsg_CONTENT_TYPE;// 见MessageConstants.Message.TYPE_*
	private int CMMsg_READ;// 1 未读 0 已读
	/**
	 * Not set by the CMMessage constructor, so messages built there keep 0; only the setter
	 * changes it.
	 */
	private int CMMsg_STATUS;

	public MsgApi() {
	}

	/**
	 * @param read MessageConstants.Message.UNREAD 或 READ
	 */
	public MsgApi(CMMessage message, int read) {
		CMMsg_FROM = message.getFrom();
		CMMsg_Nick = message.getFromNick();
		// getContent is read from every body type, audio included.
		CMMsg_CONTENT = message.getMessageBody().getContent();
		// Other body types leave the URI null.
		if (message.getMessageBody() instanceof AudioMessageBody) {
			CMMsg_ORIGINAL_URI = ((AudioMessageBody) message.getMessageBody()).getOriginalUri();
		}
		CMMsg_GROUP_ID = "";
		if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
			// 发出的群消息没有GroupInfo，群组ID即接收方
			CMMsg_GROUP_ID = message.getGroupInfo() != null ? message
					.getGroupInfo().getGroupId() : message.getTo();
		}
		CMMsg_TIME = message.getTime();
		CMMsg_CHAT_TYPE = message.getChatType();
		CMMsg_CONTENT_TYPE = message.getContentType();
		// Chosen by the caller: ChatActivity passes READ for messages it sent.
		CMMsg_READ = read;
	}

	public String getCMMsg_FROM() {
		return CMMsg_FROM;
	}

	public void setCMMsg_FROM(String cMMsg_FROM) {
		CMMsg_FROM = cMMsg_FROM;
	}

	public String getCMMsg_Nick() {
		return CMMsg_Nick;
	}

	public void setCMMsg_Nick(String cMMsg_Nick) {
		CMMsg_Nick = cMMsg_Nick;
	}

	public String getCMMsg_CONTENT() {
		return CMMsg_CONTENT;
	}

	public void setCMMsg_CONTENT(String cMMsg_CONTENT) {
		CMMsg_CONTENT = cMMsg_CONTENT;
	}

	public String getCMMsg_GROUP_ID() {
		return CMMsg_GROUP_ID;
	}

	public void setCMMsg_GROUP_ID(String cMMsg_GROUP_ID) {
		CMMsg_GROUP_ID = cMMsg_GROUP_ID;
	}

	public String getCMMsg_ORIGINAL_URI() {
		return CMMsg_ORIGINAL_URI;
	}

	public void setCMMsg_ORIGINAL_URI(String cMMsg_ORIGINAL_URI) {
		CMMsg_ORIGINAL_URI = cMMsg_ORIGINAL_URI;
	}

	public long getCMMsg_TIME() {
		return CMMsg_TIME;
	}

	public void setCMMsg_TIME(long cMMsg_TIME) {
		CMMsg_TIME = cMMsg_TIME;
	}

	public int getCMMsg_CHAT_TYPE() {
		return CMMsg_CHAT_TYPE;
	}

	public void setCMMsg_CHAT_TYPE(int cMMsg_CHAT_TYPE) {
		CMMsg_CHAT_TYPE = cMMsg_CHAT_TYPE;
	}

	public int getCMMsg_CONTENT_TYPE() {
		return CMMsg_CONTENT_TYPE;
	}

	public void setCMMsg_CONTENT_TYPE(int cMMsg_CONTENT_TYPE) {
		CMMsg_CONTENT_TYPE = cMMsg_CONTENT_TYPE;
	}

	public int getCMMsg_READ() {
		return CMMsg_READ;
	}

	public void setCMMsg_READ(int cMMsg_READ) {
		CMMsg_READ = cMMsg_READ;
	}

	public int getCMMsg_STATUS() {
		return CMMsg_STATUS;
	}

	public void setCMMsg_STATUS(int cMMsg_STATUS) {
		CMMsg_STATUS = cMMsg_STATUS;
	}
}
