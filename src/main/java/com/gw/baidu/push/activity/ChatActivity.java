/*
 * Chat screen for one conversation, identified by key: the other user's name when flag is 0, the
 * group ID when flag is 1. On open it lists the stored messages for key from MessageGroupDB and
 * marks them read. While in front it registers a handler with MsgService that stores each incoming
 * message and shows those of this conversation. Sent text goes through the chat SDK and is stored
 * and shown only on success. saveMsg is static so MsgFragActivity stores messages the same way,
 * writing both the message row and the recent-conversation row.
 */
package com.gw.baidu.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gw.baidu.push.R;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.db.MessageGroupDB;
import com.gw.baidu.push.entity.RecentMsgItem;
import com.gw.baidu.push.server.MsgApi;
import com.gw.baidu.push.server.MsgService;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊（flag 0，对方userName）与群聊（flag 1，群组groupId）界面
 */
public class ChatActivity extends Activity {
	// 语音文件的缓存目录，PushApplication启动时设置
	public static String cachePath;

	/**
	 * key selects the conversation in MessageGroupDB; title also becomes the recent-conversation
	 * name when this screen saves a message; loginUser owns the recent rows.
	 */
	private String key, title, loginUser;
	/**
	 * 0 for a one-to-one chat, 1 for a group; compared directly with each incoming message's chat
	 * type.
	 */
	private int flag;
	private EditText content;
	private MessageGroupDB mMsgDB;
	private SharePreferenceUtil sPerferences;
	private List<String> items = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		Intent intent = getIntent();
		// A missing flag defaults to 0, so the userName and name extras are read.
		flag = intent.getIntExtra("flag", 0);
		key = flag == 1 ? intent.getStringExtra("groupId") : intent.getStringExtra("userName");
		title = flag == 1 ? intent.getStringExtra("groupName") : intent.getStringExtra("name");
		sPerferences = PushApplication.getInstance().getSpUtil();
		loginUser = sPerferences.getUserName();
		mMsgDB = PushApplication.getInstance().getMessageGroupDB();

		((TextView) findViewById(R.id.ivTitleName)).setText(title);
		findViewById(R.id.layRight).setVisibility(View.INVISIBLE);
		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 显示已保存的消息并标为已读
		for (MsgApi msg : mMsgDB.getCMMsgList(key)) {
			items.add(lineOf(msg));
		}
		// Runs after the stored list is read, so every stored row of key is then read and drops
		// out of the unread count MsgFragActivity shows.
		mMsgDB.setCMMsgRead(key);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);

		content = (EditText) findViewById(R.id.content);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while visible; onPause removes it, so messages arriving while this
		// screen is in the background are not saved here.
		MsgService.TestCMMsgList.add(msgHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MsgService.TestCMMsgList.remove(msgHandler);
	}

	/**
	 * 界面显示时收到的消息由这里保存，本会话的消息标为已读并显示
	 */
	private MsgService.TestMsgHandler msgHandler = new MsgService.TestMsgHandler() {
		@Override
		public void getCMsg(MsgApi msgApi) {
			int type = msgApi.getCMMsg_CHAT_TYPE();
			String msgKey = type == 1 ? msgApi.getCMMsg_GROUP_ID() : msgApi.getCMMsg_FROM();
			// Example: flag 1 and key "g1"; a group message of group "g1" is shown and stored
			// read, while one from another group is stored unread under its own group ID.
			boolean shown = type == flag && msgKey.equals(key);
			if (shown) {
				msgApi.setCMMsg_READ(MessageConstants.Message.READ);
				showMsg(msgApi);
			}
			// A message of this conversation is stored under the screen title; any other keeps the
			// sender's nick as the conversation name.
			saveMsg(msgApi, msgKey, shown ? title : msgApi.getCMMsg_Nick(), loginUser);
		}
	};

	private void sendText() {
		String text = content.getText().toString();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// The field is cleared before the SDK answers; onError does not put the text back.
		content.setText("");
		CMMessage message = new CMMessage(flag, key, new TextMessageBody(text));
		CMIMHelper.getCmMessageManager().sendMessage(message, new CMChatListener.CMCallBack() {
			@Override
			public void onSuccess(final CMMessage message) {
				// SDK callbacks are moved to the UI thread because showMsg changes the adapter's
				// list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MsgApi msgApi = new MsgApi(message, MessageConstants.Message.READ);
						// Sender and nick come from the logged-in account so the sent line shows
						// under the user's own name.
						msgApi.setCMMsg_FROM(loginUser);
						msgApi.setCMMsg_Nick(sPerferences.getNick());
						saveMsg(msgApi, key, title, loginUser);
						showMsg(msgApi);
					}
				});
			}

			@Override
			public void onError(CMMessage message, final String errorMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, "发送失败：" + errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(CMMessage message, int progress) {
			}
		});
	}

	private void showMsg(MsgApi msgApi) {
		items.add(lineOf(msgApi));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 保存消息并更新登录用户loginUser的最近会话，nick为会话的显示名
	 */
	static void saveMsg(MsgApi msgApi, String msgKey, String nick, String loginUser) {
		PushApplication app = PushApplication.getInstance();
		app.getMessageGroupDB().saveCMMsg(msgApi, msgKey);
		int type = msgApi.getCMMsg_CHAT_TYPE();
		// Arguments follow the order RecentGroupDB reads rows back: userName gets the key for a
		// one-to-one chat, groupId gets it for a group, the sender goes to newsfrom, newNum is 0,
		// isTop 0 and isNotice 1.
		RecentMsgItem item = new RecentMsgItem(type == 0 ? msgKey : "", nick,
				type == 1 ? msgKey : "", "", "", msgApi.getCMMsg_FROM(),
				contentOf(msgApi), 0, msgApi.getCMMsg_TIME(), type, loginUser, 0, 1);
		app.getRecentGroupDB().saveRecent(item);
	}

	private static String contentOf(MsgApi msgApi) {
		// Audio messages show a fixed placeholder instead of their content.
		return msgApi.getCMMsg_CONTENT_TYPE() == MessageConstants.Message.TYPE_AUDIO ? "[语音消息]" : msgApi.getCMMsg_CONTENT();
	}

	private String lineOf(MsgApi msgApi) {
		String name = msgApi.getCMMsg_Nick();
		// Falls back to the sender's user name when the nick is empty or null.
		if (TextUtils.isEmpty(name)) {
			name = msgApi.getCMMsg_FROM();
		}
		return name + ": " + contentOf(msgApi);
	}
}
