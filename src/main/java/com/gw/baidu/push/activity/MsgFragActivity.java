/*
 * Message center for the user named by the "username" extra. It starts MsgService, fetches the
 * user's groups from the server on a background thread and caches them in GroupsDB and the static
 * groupList, then builds one row per recent conversation plus one per group with no recent
 * conversation. While in front its handler stores each incoming message unread through
 * ChatActivity.saveMsg and rebuilds the list; tapping a row opens ChatActivity for that
 * conversation. loadList also refills the static friendList with the one-to-one partners it finds.
 */
package com.gw.baidu.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gw.baidu.push.R;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.entity.RecentMsgItem;
import com.gw.baidu.push.server.MsgApi;
import com.gw.baidu.push.server.MsgService;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心：登录用户的最近会话和群组
 */
public class MsgFragActivity extends Activity {
	// 用户的群组（groupId, groupName）
	public static List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	// 最近会话中的单聊好友（userName, name）
	public static List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();

	private String userName;
	private PushApplication mApplication;
	/**
	 * Backing list of the SimpleAdapter; each map holds userName, groupId, name, flag and message,
	 * of which only name and message are displayed.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_frag);
		((TextView) findViewById(R.id.ivTitleName)).setText("消息中心");
		findViewById(R.id.layRight).setVisibility(View.INVISIBLE);
		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		userName = getIntent().getStringExtra("username");
		mApplication = PushApplication.getInstance();
		startService(new Intent(this, MsgService.class));

		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] { "name", "message" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = items.get(position);
				Intent intent = new Intent(MsgFragActivity.this, ChatActivity.class);
				// Both the user and the group extras are sent and ChatActivity picks one by flag;
				// the row name goes out as both name and groupName for the same reason.
				intent.putExtra("userName", (String) item.get("userName"));
				intent.putExtra("groupId", (String) item.get("groupId"));
				intent.putExtra("name", (String) item.get("name"));
				intent.putExtra("groupName", (String) item.get("name"));
				// row stores flag autoboxed, so it is unboxed here.
				intent.putExtra("flag", ((Integer) item.get("flag")).intValue());
				intent.putExtra("key", "MSG");
				startActivity(intent);
			}
		});

		// 从服务器获取群组
		new Thread() {
			@Override
			public void run() {
				// Its success callback moves back to the UI thread because groupList, items and
				// the adapter are changed there.
				CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
					@Override
					public void onSuccess(final List<CMGroup> list) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mApplication.getGroupsDB().saveGroups(list);
								// groupList is replaced, not merged, so it mirrors the latest
								// server answer, while GroupsDB rows are only upserted.
								groupList.clear();
								for (CMGroup group : list) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("groupId", group.getGroupId());
									map.put("groupName", group.getGroupName());
									groupList.add(map);
								}
								loadList();
							}
						});
					}

					@Override
					public void onFailed(String errorMessage) {
						// On failure the earlier groupList stays as it is and the list is not
						// rebuilt.
						Log.d("==MsgFragActivity==", "==" + errorMessage);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MsgService.TestCMMsgList.add(msgHandler);
		// Rebuilt on every resume so messages saved or read in ChatActivity show up.
		loadList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removed here, so while ChatActivity is in front only its handler of these two screens is
		// in the list.
		MsgService.TestCMMsgList.remove(msgHandler);
	}

	/**
	 * 界面显示时收到的消息由这里保存（未读），并刷新列表
	 */
	private MsgService.TestMsgHandler msgHandler = new MsgService.TestMsgHandler() {
		@Override
		public void getCMsg(MsgApi msgApi) {
			String msgKey = msgApi.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_GROUP ? msgApi.getCMMsg_GROUP_ID() : msgApi.getCMMsg_FROM();
			// Stored unread as delivered, under the sender's nick, in userName's recent list.
			ChatActivity.saveMsg(msgApi, msgKey, msgApi.getCMMsg_Nick(), userName);
			loadList();
		}
	};

	/**
	 * 最近会话按时间新的在前，带未读条数，其后是没有会话的群组
	 */
	private void loadList() {
		items.clear();
		friendList.clear();
		List<String> groupIds = new ArrayList<String>();
		List<RecentMsgItem> recent = mApplication.getRecentGroupDB().getRecentList(userName);
		// Ordered by RecentMsgItem's own compareTo.
		Collections.sort(recent);
		for (RecentMsgItem item : recent) {
			String name, key;
			if (item.getFlag() == 1) {
				key = item.getGroupId();
				// A group not yet in GroupsDB gives an empty Groups, so the name is null and falls
				// back to the group ID below.
				name = mApplication.getGroupsDB().getGroupsItem(key).getGroupName();
				groupIds.add(key);
			} else {
				key = item.getUserName();
				name = item.getNick();
			}
			if (TextUtils.isEmpty(name)) {
				name = key;
			}
			if (item.getFlag() == 0) {
				Map<String, Object> friend = new HashMap<String, Object>();
				friend.put("userName", key);
				friend.put("name", name);
				friendList.add(friend);
			}
			// Example: key "g1" with 3 unread rows turns message "hi" into "(3条新消息) hi"; with 0
			// the text is left alone.
			int newNum = mApplication.getMessageGroupDB().getUnReadCMMsg(key);
			String message = item.getMessage();
			if (newNum > 0) {
				message = "(" + newNum + "条新消息) " + message;
			}
			// Rows keep the stored userName and groupId so the tap handler can pass them to
			// ChatActivity.
			items.add(row(item.getUserName(), item.getGroupId(), name, item.getFlag(), message));
		}
		for (Map<String, Object> group : groupList) {
			// Groups already listed as a recent conversation are skipped, so each group appears
			// once; the rest go last with an empty message.
			if (!groupIds.contains(group.get("groupId"))) {
				items.add(row("", (String) group.get("groupId"), (String) group.get("groupName"), 1, ""));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private Map<String, Object> row(String userName, String groupId, String name, int flag, String message) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userName", userName);
		map.put("groupId", groupId);
		map.put("name", name);
		map.put("flag", flag);
		map.put("message", message);
		return map;
	}
}
