/*
 * Runs as a sticky background service that signs the stored user in over HTTP and then into the
 * chat SDK, and turns the SDK's chat and contact events into app data. onStartCommand starts
 * UserAutoLoginTask, whose success calls LoginXiaoXi; the SDK login callback posts GET_MSG to
 * mHandler, which registers cmMessageReceivedCallBack, cmContactListener and a connection
 * listener. Text messages go straight to mHandler, while audio first passes through
 * FileDownLoadThread. The static handler lists decide the route: when they are non-empty, events
 * go only to those handlers, otherwise they are saved to the databases and may raise a status-bar
 * notification. The static last-packet-id fields drop a packet that repeats the one just seen.
 */
package com.gw.baidu.push.server;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.gw.baidu.push.R;
import com.gw.baidu.push.activity.ChatActivity;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.db.GroupsDB;
import com.gw.baidu.push.db.MessageGroupDB;
import com.gw.baidu.push.db.MsgStateDB;
import com.gw.baidu.push.db.NotifyDB;
import com.gw.baidu.push.db.RecentGroupDB;
import com.gw.baidu.push.db.UserDB;
import com.gw.baidu.push.entity.Groups;
import com.gw.baidu.push.entity.Notify;
import com.gw.baidu.push.entity.RecentMsgItem;
import com.gw.baidu.push.entity.User;
import com.gw.baidu.push.util.CommUtil;
import com.gw.baidu.push.util.HttpReqImg;
import com.gw.baidu.push.util.HttpRequest;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class MsgService extends Service {
	/**
	 * What codes for mHandler: LOAD_TEXT_SUCCESS carries the raw CMMessage in obj, while
	 * LOAD_AUDIO_SUCCESS carries a MsgApi already pointing at the downloaded file.
	 */
	private static final int MSG_LOGIN_ERR = 110;
	private static final int XIAO_LOGIN = 111;
	private static final int GET_MSG = 112;
	private static final int LOAD_TEXT_SUCCESS = 113;
	private static final int LOAD_FILE = 114;
	private static final int LOAD_AUDIO_SUCCESS = 115;
	/**
	 * Every notification is posted under this one id, so a new message replaces the previous
	 * notification instead of stacking.
	 */
	public static final int NOTIFY_ID = 1;
	/**
	 * setBroadcastRepeat and cancelBroadcast must build Intents with this same action, or the
	 * cancel would not match the scheduled alarm.
	 */
	private static String actionName = "com.push.server.MsgService";// 定时广播的action
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyyMMdd HH:mm:ss");
	/**
	 * Type tags stored in each Notify record so friend events and group events can be told apart
	 * when the records are read back.
	 */
	private static String ADDFRIE = "CMFriend";// 加好友邀请
	private static String ADDAGREE = "ADDAGREE";// 加好友同意
	private static String ADDDISAGREE = "ADDDISAGREE";// 加好友拒绝
	private static String CREATEGROUP = "CREATEGROUP";// 新群创建
	private static String EXITGROUP = "EXITGROUP";// 群消息离开
	private PushApplication pushApplication;
	/**
	 * Unread count of the conversation that was last notified, shown in the notification title.
	 */
	public static int mNewNum = 0;
	/**
	 * Set to true after any audio download succeeds and never reset in this class.
	 */
	public static boolean loadFile = false;// 记录是否下载成功
	/**
	 * One id per callback kind. A packet is dropped only if its id equals the last id seen for
	 * that kind, so an immediate redelivery is ignored but a repeat arriving after another packet
	 * is handled again.
	 */
	private static String lastChatPacketId = "";
	private static String lastGroupPacketId = "";
	private static String lastCreateGroupPacketId = "";
	private static String lastExitGroupPacketId = "";
	/**
	 * 1000 * 60 * 3 = 180000 ms, the alarm interval passed to setInexactRepeating.
	 */
	private static long time_delay = 1000l * 60 * 3; // 程序检测周期 毫秒
	/**
	 * Shared by every caller in the process. While a list holds at least one handler, matching
	 * events go to the handlers and are not written to the database or notified.
	 */
	public static ArrayList<TestMsgHandler> TestCMMsgList = new ArrayList<TestMsgHandler>();// 消息监听器的列表
	public static ArrayList<TestNotifyHandler> TestCMNotify = new ArrayList<TestNotifyHandler>();// 通知监听器的列表
	private MsgApi msgApi;
	private UserDB mUserDB;
	private GroupsDB mGroupDB;
	private NotifyDB mNotifyDB;
	private String mName, mPassword, login;
	private SharePreferenceUtil sPerferences;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the service, which Android makes the main thread. All message persistence and notification
	 * work therefore runs there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_ERR:
				Log.d("===MsgService=", "==登陆失败==");
				break;
			case XIAO_LOGIN:
				LoginXiaoXi();
				// login is set asynchronously by the LoginXiaoXi callbacks, so this reads whatever
				// result was last recorded when the check runs.
				if (!TextUtils.isEmpty(login) && login.equalsIgnoreCase("sucess")) {
					Log.d("MsgService==", "====小西登陆成功===");
				} else {
					Log.d("MsgService==", "====小西登陆失败结果===" + login);
				}
				break;
			// Posted after the SDK login succeeds, so the listeners are attached only once an SDK
			// session exists.
			case GET_MSG:
				SdkUtils.addListeners(cmContactListener,
						cmMessageReceivedCallBack);
				checkLogin();
				break;
			case LOAD_TEXT_SUCCESS:
				CMMessage message = (CMMessage) msg.obj;
				// One MsgApi instance is passed to every handler. In this branch nothing is saved,
				// and no notification is shown.
				if (TestCMMsgList.size() > 0) {// 有监听
					MsgApi entity = new MsgApi(message, MessageConstants.Message.UNREAD);
					for (int i = 0; i < TestCMMsgList.size(); i++) {
						TestCMMsgList.get(i).getCMsg(entity);
					}
				} else {
					MsgApi entity = new MsgApi(message, MessageConstants.Message.UNREAD);
					// Single chats are stored under the sender's name as the conversation key, and
					// their state row is looked up with type 0. Group chats use the group id and
					// type 1.
					if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {// 单聊
						pushApplication.getMessageGroupDB().saveCMMsg(entity,
								message.getFrom());
						MsgStateDB msgStateDB = pushApplication.getMsgStateDB();
						String userName = message.getFrom();
						RecentMsgItem stateItem = msgStateDB.getStateItem(
								userName, 0);
						// Defaults used when no state row exists: not pinned, and notifications
						// on. A conversation with no saved settings therefore always notifies.
						int isTop = 0;
						int isNotice = 1;
						if (stateItem != null) {
							isTop = stateItem.getIsTop();
							isNotice = stateItem.getIsNotice();
						}
						// Single-chat recent item: sender and nick fill the first two slots, the
						// group slots stay empty, and the chat type is 0.
						RecentMsgItem mRecentMsg = new RecentMsgItem(
								entity.getCMMsg_FROM(), entity.getCMMsg_Nick(),
								"", "", "", "", entity.getCMMsg_CONTENT(), 0,
								entity.getCMMsg_TIME(), 0,
								sPerferences.getUserName(), isTop, isNotice);
						RecentGroupDB mRecentGroupDB = pushApplication
								.getRecentGroupDB();
						mRecentGroupDB.saveRecent(mRecentMsg);
						// isNotice is 1 unless the user's saved state turned it off. Any other
						// value suppresses the notification, but the message and recent entry are
						// still saved.
						if (isNotice == 1) {
							showNotification(entity);
						}
					} else if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {// 群聊
						Log.d("==get groupId ===",
								"==" + message.getGroupInfo().getGroupId());
						PushApplication.getInstance().getMessageGroupDB()
								.saveCMMsg(entity,
										message.getGroupInfo().getGroupId());
						MsgStateDB msgStateDB = pushApplication.getMsgStateDB();
						String groupId = message.getGroupInfo().getGroupId();
						RecentMsgItem stateItem = msgStateDB.getStateItem(
								groupId, 1);
						int isTop = 0;
						int isNotice = 1;
						if (stateItem != null) {
							isTop = stateItem.getIsTop();
							isNotice = stateItem.getIsNotice();
						}
						// Group recent item: the group id goes in the third slot, the sender in
						// the sixth, and the chat type is 1.
						RecentMsgItem mRecentMsg = new RecentMsgItem(
								"",
								"",
								entity.getCMMsg_GROUP_ID(),
								"",
								"",
								entity.getCMMsg_FROM(),
								entity.getCMMsg_CONTENT(),
								0,
								entity.getCMMsg_TIME(),
								1,
								sPerferences.getUserName(),
								isTop,
								isNotice);
						RecentGroupDB mRecentGroupDB = pushApplication
								.getRecentGroupDB();
						mRecentGroupDB.saveRecent(mRecentMsg);
						if (isNotice == 1) {
							showNotification(entity);
						}

					}
				}
				break;
			case LOAD_AUDIO_SUCCESS:
				// The MsgApi was built on the download thread, with its URI already replaced by
				// the local file path.
				MsgApi msgApi = (MsgApi) msg.obj;
				if (TestCMMsgList.size() > 0) {// 有监听
					msgApi.setCMMsg_READ(MessageConstants.Message.UNREAD);// 设置已经处理标识
					for (int i = 0; i < TestCMMsgList.size(); i++) {
						TestCMMsgList.get(i).getCMsg(msgApi);
					}
				} else {
					Log.d("==没有监听", "==显示showNotify==");
					msgApi.setCMMsg_READ(MessageConstants.Message.UNREAD);// 设置已经处理标识
					// Local variable shadowing the field; both come from
					// PushApplication.getInstance().
					PushApplication pushApplication = PushApplication.getInstance();
					SharePreferenceUtil mSpUtil = PushApplication.getInstance().getSpUtil();
					if (msgApi.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_SINGLE) {// 单聊
						pushApplication.getMessageGroupDB().saveCMMsg(msgApi,
								msgApi.getCMMsg_FROM());
						MsgStateDB msgStateDB = pushApplication.getMsgStateDB();
						String userName = msgApi.getCMMsg_FROM();
						RecentMsgItem stateItem = msgStateDB.getStateItem(
								userName, 0);
						int isTop = 0;
						int isNotice = 1;
						if (stateItem != null) {
							isTop = stateItem.getIsTop();
							isNotice = stateItem.getIsNotice();
						}
						// The recent list shows this fixed placeholder, because an audio message
						// has no text content to preview.
						String msgContent = "[语音消息]";
						RecentMsgItem mRecentMsg = new RecentMsgItem(
								msgApi.getCMMsg_FROM(), msgApi.getCMMsg_Nick(),
								"", "", "", msgApi.getCMMsg_FROM(), msgContent,
								0, msgApi.getCMMsg_TIME(), 0,
								mSpUtil.getUserName(), isTop, isNotice);
						RecentGroupDB mRecentGroupDB = pushApplication
								.getRecentGroupDB();
						mRecentGroupDB.saveRecent(mRecentMsg);
						if (isNotice == 1) {
							showNotification(msgApi);
						}
					} else if (msgApi.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_GROUP) {// 群聊
						pushApplication.getMessageGroupDB().saveCMMsg(msgApi,
								msgApi.getCMMsg_GROUP_ID());
						MsgStateDB msgStateDB = pushApplication.getMsgStateDB();
						String groupId = msgApi.getCMMsg_GROUP_ID();
						RecentMsgItem stateItem = msgStateDB.getStateItem(
								groupId, 1);
						int isTop = 0;
						int isNotice = 1;
						if (stateItem != null) {
							isTop = stateItem.getIsTop();
							isNotice = stateItem.getIsNotice();
						}
						String msgContent = "[语音消息]";
						RecentMsgItem mRecentMsg = new RecentMsgItem("", "",
								msgApi.getCMMsg_GROUP_ID(), "", "",
								msgApi.getCMMsg_FROM(), msgContent, 0,
								msgApi.getCMMsg_TIME(), 1,
								mSpUtil.getUserName(), isTop, isNotice);
						RecentGroupDB mRecentGroupDB = pushApplication
								.getRecentGroupDB();
						mRecentGroupDB.saveRecent(mRecentMsg);
						if (isNotice == 1) {
							showNotification(msgApi);
						}
					}
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Implemented by screens that want incoming chat messages delivered live instead of stored by
	 * this service.
	 */
	public static interface TestMsgHandler {// 收到消息的处理接口
		void getCMsg(MsgApi msgApi);
	}

	/**
	 * Implemented by screens that want friend and group events live. Each method matches one SDK
	 * callback routed below.
	 */
	public static interface TestNotifyHandler {// 好友与群组通知的处理接口
		void agreeFriend(String from);

		void disagreeFriend(String from);

		void delCMsgFriend(String from);

		void onCMsgFriend(String from, String content);

		// 加入群组
		void onCMsgGroup(CMMessage cmMessage, CMGroup group);

		// 退出群组
		public void quitCMsgGroup(CMMessage cmMessage, String groupId);

		void onCMsgNotify(String from, String content);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		pushApplication = PushApplication.getInstance();
		sPerferences = pushApplication.getSpUtil();
		mUserDB = pushApplication.getUserDB();
		mGroupDB = pushApplication.getGroupsDB();
		mNotifyDB = pushApplication.getNotifyDB();
		mName = sPerferences.getUserName();
		mPassword = getResources().getString(R.string.password);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CommUtil.isNetConnected(getApplicationContext())) {
			if (!HttpRequest.isLogin
					&& !sPerferences.getIsFirstLogin()) {
				UserAutoLoginTask loginTask = new UserAutoLoginTask();
				loginTask.execute();
			}
			// The task runs asynchronously, so this reads isLogin as it was before the task
			// started. A fresh login attaches its listeners through GET_MSG instead.
			if (HttpRequest.isLogin) {
				SdkUtils.addListeners(cmContactListener,
						cmMessageReceivedCallBack);
				checkLogin();
			}
		}
		setBroadcastRepeat(this);
		return START_STICKY;
	}

	/**
	 * 异步请求刷新登陆状态，判断登陆是否成功。
	 * 
	 */
	public class UserAutoLoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("MsgService", "正在登陆中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			String mes = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				String userName = sPerferences.getUserName();
				map.put("phoneNo",userName);
				map.put("password", mPassword);
				String url = "http://" + HttpRequest.SERVER_HOST + ":80/app.mobile/action/client/mobileUser/loginAuto";
				String postRequest = HttpRequest.postRequest(url, map);

				JSONObject jsonObj = new JSONObject(postRequest);
				String result = jsonObj.getString("result");
				if ("ok".equalsIgnoreCase(result)) {
					mes = "ok";
					String nick = jsonObj.getString("message");
					sPerferences.setNick(nick);
				} else {
					mes = jsonObj.getString("message");
					Log.d("===res=1===",mes);
					mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				}
			} catch (Exception e) {
				Log.d("===res=2===", mes);
				mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				e.printStackTrace();
			}
			return mes;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("ok".equalsIgnoreCase(result)) {
				Log.d("MsgService==登陆成功", "=="+result);
				/**
				 * 登陆小西
				 */		
		        LoginXiaoXi();
			} else {
				Log.d("MsgService", "==返回结果为res===" + result);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelBroadcast(this);
		stopSelf();
	}

	/**
	 * 开启定时器
	 * 
	 * @param ctx
	 */
	public static void setBroadcastRepeat(Context ctx) {
		Intent it = new Intent();
		it.setAction(actionName);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, it, 0);
		long firstTime = SystemClock.elapsedRealtime(); // 开机之后到现在的运行时间(包括睡眠时间)
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, time_delay, pi);
	}

	/**
	 * 取消定时器
	 * 
	 * @param ctx
	 */
	public static void cancelBroadcast(Context ctx) {
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setAction(actionName);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
		am.cancel(pi);
	}
	/**
	 * 登陆小西
	 */
	private void LoginXiaoXi(){
		CMIMHelper.getCmAccountManager().doLogin(mName,mPassword,new CMChatListener.OnCMListener() {
            @Override
            public void onSuccess() {
            	HttpRequest.isLogin=true;
            	sPerferences.setIsFirstLogin(false);
            	Log.d("===is first login==", "==login=="+sPerferences.getIsFirstLogin());
                login="sucess";
                mHandler.sendEmptyMessage(GET_MSG);
            }

            @Override
            public void onFailed(String msg) {
            	Log.d("===login error ==", "==login=="+msg);
            	login=msg;
            }
        });
	}
	/**
	 * Text bodies go straight to the handler, and audio bodies are downloaded first. Other body
	 * types are dropped, but their packet id is still recorded.
	 */
	public CMChatListener.CMMessageReceivedCallBack cmMessageReceivedCallBack = new CMChatListener.CMMessageReceivedCallBack() {

		@Override
		public void onReceivedChatMessage(CMMessage message) {
			String packetId = message.getPacketId();
			if (!lastChatPacketId.equals(packetId)) {
				lastChatPacketId = packetId;
				MessageBody msgBody = message.getMessageBody();
				Message msg_text;
				if (msgBody instanceof TextMessageBody) {
					// obtainMessage draws from the message pool; the group path's new Message
					// behaves the same.
					msg_text = mHandler.obtainMessage(LOAD_TEXT_SUCCESS);
					msg_text.obj = message;
					mHandler.sendMessage(msg_text);
				}else if (msgBody instanceof AudioMessageBody) {
					FileDownLoadThread fileThread = new FileDownLoadThread(
							message);
					fileThread.start();
				} 
			}
		}

		@Override
		public void onReceivedGroupChatMessage(CMMessage message) {
			String packetId = message.getPacketId();
			if (!lastGroupPacketId.equals(packetId)) {
				lastGroupPacketId = packetId;

				MessageBody msgBody = message.getMessageBody();
				Message msg_text;
				if (msgBody instanceof TextMessageBody) {
					msg_text = new Message();
					msg_text.what = LOAD_TEXT_SUCCESS;
					msg_text.obj = message;
					mHandler.sendMessage(msg_text);
				}else if (msgBody instanceof AudioMessageBody) {
					FileDownLoadThread fileThread = new FileDownLoadThread(
							message);
					fileThread.start();
				} 
			}
		}

		@Override
		public void onReceivedAckMessage(AckMessage ackMessage) {

		}

		@Override
		public void onReceivedCreateGroupMessage(CMMessage message,
				CMGroup cmGroup) {

			String time = formatter.format(System.currentTimeMillis());
			String fromUserName = message.getFrom();
			String groupName = cmGroup.getGroupName();
			String groupId = cmGroup.getGroupId();
			String packetId = message.getPacketId();
			if (!lastCreateGroupPacketId.equals(packetId)) {
				lastCreateGroupPacketId = packetId;
				if (TestCMNotify.size() > 0) {// 有监听
					for (int i = 0; i < TestCMNotify.size(); i++) {
						TestCMNotify.get(i).onCMsgGroup(message, cmGroup);
					}
				} else {
					Notify notify = new Notify(fromUserName, "创建新群组"
							+ groupName + ",邀你加入", groupName, groupId, time, "",
							CREATEGROUP, "");
					mNotifyDB.addNotify(notify);
				}
			}
		}

		@Override
		public void onReceivedExitGroupMessage(CMMessage message, String groupId) {
			String packetId = message.getPacketId();
			if (!lastExitGroupPacketId.equals(packetId)) {
				lastExitGroupPacketId = packetId;
				if (TestCMNotify.size() > 0) {// 有监听
					for (int i = 0; i < TestCMNotify.size(); i++) {
						TestCMNotify.get(i).quitCMsgGroup(message, groupId);
					}
				} else {
					String time = formatter.format(System.currentTimeMillis());
					Notify notify = new Notify(message.getFrom(), "退出了群组!", "",
							groupId, time, "", EXITGROUP, "");
					mNotifyDB.addNotify(notify);
				}
			}
		}

		// Callbacks left empty here ignore these events entirely.
		@Override
		public void onReceivedAddMembersMessage(CMMessage message, String groupName,
				List<CMMember> list) {

		}

		@Override
		public void onReceivedSystemMessage(SystemMessage systemMessage) {

		}

		@Override
		public void onReceivedSetGroupNameMessage(CMMessage message,
				String newGroupName, String oldGroupName) {

		}

		@Override
		public void onReceivedToPullMessages(CMMessage message,
				int messageCount) {

		}
	};

	/**
	 * Follows the same route as group events: handlers when registered, otherwise a stored Notify.
	 * Deletion, addition and info updates store nothing.
	 */
	public CMContactListener cmContactListener = new CMContactListener() {

		@Override
		public void onContactRefused(String fromUserName) {
			if (TestCMNotify.size() > 0) {// 有监听
				for (int i = 0; i < TestCMNotify.size(); i++) {
					TestCMNotify.get(i).disagreeFriend(fromUserName);
				}
			} else {
				String time = formatter.format(System.currentTimeMillis());
				Notify notify = new Notify(fromUserName, "拒绝了你的好友请求", "", "",
						time, "", ADDDISAGREE, "");
				mNotifyDB.addNotify(notify);
			}
		}

		@Override
		public void onContactInvited(String fromUserName, String reason) {
			if (TestCMNotify.size() > 0) {// 有监听
				for (int i = 0; i < TestCMNotify.size(); i++) {
					TestCMNotify.get(i).onCMsgFriend(fromUserName, reason);
				}
			} else {
				String time = formatter.format(System.currentTimeMillis());
				// A null or empty reason is stored as "".
				String postscript = TextUtils.isEmpty(reason) ? "" : reason;
				Notify notify = new Notify(fromUserName, "请求添加好友", "", "",
						time, postscript, ADDFRIE, "");
				mNotifyDB.addNotify(notify);
			}
		}

		@Override
		public void onContactDeleted(String userName) {
			if (TestCMNotify.size() > 0) {// 有监听
				for (int i = 0; i < TestCMNotify.size(); i++) {
					TestCMNotify.get(i).delCMsgFriend(userName);
				}
			}
		}

		@Override
		public void onContactAgreed(String fromUserName) {
			if (TestCMNotify.size() > 0) {// 有监听
				for (int i = 0; i < TestCMNotify.size(); i++) {
					TestCMNotify.get(i).agreeFriend(fromUserName);
				}
			} else {
				String time = formatter.format(System.currentTimeMillis());
				Notify notify = new Notify(fromUserName, "同意添加您为好友", "", "",
						time, "", ADDAGREE, "");
				mNotifyDB.addNotify(notify);
			}
		}

		@Override
		public void onContactAdded(String userName) {
			Log.d("==通信录添加了联系人==", "==" + userName);
		}

		@Override
		public void onContactInfoUpdated(String userName, String nickName,
				String phone) {
			Log.d("==联系人信息更新==", "==" + userName);
		}
	};

	/**
	 * Keeps network and file I/O off the main thread and hands only the finished MsgApi to
	 * mHandler.
	 */
	public class FileDownLoadThread extends Thread {
		CMMessage message;

		public FileDownLoadThread(CMMessage msg) {
			message = msg;
		}

		@Override
		public void run() {
			try {

				String url = ((AudioMessageBody) message.getMessageBody())
						.getOriginalUri();
				String fileName = ((AudioMessageBody) message.getMessageBody())
						.getFileName();
				// Audio files are cached under a "rec" subfolder of ChatActivity.cachePath, which
				// is created when missing.
				String filePath = ChatActivity.cachePath + File.separator
						+ "rec";
				File fileDir = new File(filePath);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File saveFile = new File(fileDir, fileName);
				// The file name comes from the incoming message, so names that resolve outside the
				// rec folder are rejected. For example, "../a.amr" canonicalises to
				// cachePath/a.amr, which does not start with ".../rec/", so the message is
				// dropped.
				if (!saveFile.getCanonicalPath().startsWith(
						fileDir.getCanonicalPath() + File.separator)) {
					Log.d("===语音文件名无效==", "===" + fileName);
					return;
				}
				// The download result counts as success only if a non-null, existing file comes
				// back.
				saveFile = HttpReqImg.saveFileFromHttp(url, saveFile);
				if (saveFile != null && saveFile.exists()) {
					loadFile = true;
					MsgApi entity = new MsgApi(message, MessageConstants.Message.UNREAD);
					// The local path replaces the remote URI, so the handler, listeners and
					// database all see the cached file. The status is marked as received.
					String path = filePath + File.separator + fileName;
					entity.setCMMsg_ORIGINAL_URI(path);
					entity.setCMMsg_STATUS(MessageConstants.Message.STATUS_RECVED);
					Message msg = mHandler.obtainMessage(LOAD_AUDIO_SUCCESS);
					msg.obj = entity;
					mHandler.sendMessage(msg); // 交给handler在主线程处理
				} else {
					Log.d("===语音下载失败==", "===语音下载失败");

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("==error1==", "===error1==");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("==error2==", "===error2=");
			} catch (HttpException e) {
				e.printStackTrace();
				Log.d("==error3==", "===error3==");

			}
		}
	}

	public void showNotification(MsgApi entity) {
		// Builds the title from the group name, falling back to the sender's nick and then the
		// sender's name. The unread count for that conversation comes from the message database.
		// For example, a group named "Team" with 3 unread messages gives "Team(3条新消息)". For
		// groups, userName stays "" unless the fallback is used.
		MessageGroupDB messageGroupDB = pushApplication.getMessageGroupDB();
		String groupId = "", userName = "", title = "";
		int flag = entity.getCMMsg_CHAT_TYPE();
		if (entity.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_GROUP) {

			groupId = entity.getCMMsg_GROUP_ID();
			mNewNum = messageGroupDB.getUnReadCMMsg(groupId);
			Groups item = mGroupDB.getGroupsItem(groupId);
			title = item.getGroupName();
			if (TextUtils.isEmpty(title)) {
				userName = entity.getCMMsg_FROM();
				User u = mUserDB.getUser(userName);
				title = u.getNick();
				if (TextUtils.isEmpty(title)) {
					title = userName;
				}
			}
		} else if (entity.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_SINGLE) {
			userName = entity.getCMMsg_FROM();
			User u = mUserDB.getUser(userName);
			title = u.getNick();
			if (TextUtils.isEmpty(title)) {
				title = userName;
			}
			mNewNum = messageGroupDB.getUnReadCMMsg(userName);
		}
		int icon = R.drawable.app_red;
		CharSequence tickerText = ""; // status bar
		// Content types other than text and audio leave the ticker and body text empty.
		int contentType = entity.getCMMsg_CONTENT_TYPE();
		if (contentType == MessageConstants.Message.TYPE_TEXT) {
			tickerText = entity.getCMMsg_CONTENT();
		} else if (contentType == MessageConstants.Message.TYPE_AUDIO) {
			tickerText = "[语音消息]";
		}

		CharSequence titleText = title + "(" + mNewNum + "条新消息)";

		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// The notification is removed when tapped, and it also uses the default sound, lights and
		// vibration.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;/* 设置默认声音 */
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300; // 闪光时间，毫秒
		notification.ledOffMS = 1000;
		notification.defaults |= Notification.DEFAULT_LIGHTS; // 呼吸灯闪烁
		notification.defaults |= Notification.DEFAULT_VIBRATE;/* 设置振动 */
		Intent intent = new Intent(pushApplication, ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The application's shared RemoteViews is overwritten on every call before being attached.
		RemoteViews remoteView = pushApplication.getRemoteViewsView();
		remoteView.setImageViewResource(R.id.notification_icon,
				R.drawable.app_red);
		remoteView.setTextViewText(R.id.notification_title, titleText);
		remoteView.setTextViewText(R.id.notification_content, tickerText);
		notification.contentView = remoteView;
		// Both single and group extras are always set; flag carries the chat type so ChatActivity
		// can tell which ones apply.
		intent.putExtra("userName", userName);
		intent.putExtra("groupId", groupId);
		intent.putExtra("name", title);
		intent.putExtra("groupName", title);
		intent.putExtra("flag", flag);

		intent.putExtra("key", "NOTICE");
		// With a fixed request code and FLAG_UPDATE_CURRENT, the existing PendingIntent's extras
		// are replaced, so tapping opens the latest notified conversation.
		PendingIntent contentIntent = PendingIntent.getActivity(
				PushApplication.getInstance(), 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		pushApplication.getNotificationManager().notify(NOTIFY_ID,
				notification);
	}

	/**
	 * 监听连接状态
	 */
	private void checkLogin() {
		final CMChatListener.OnConnectionListener onConnectionListener = new CMChatListener.OnConnectionListener() {
			@Override
			public void onReConnected() {
				System.out.print("与服务器重新连接成功!");
			}

			@Override
			public void onDisConnected() {
				System.out.print("与服务器连接断开!");
			}

			@Override
			public void onAccountDestroyed() {
			}

			@Override
			public void onAccountConflict() {
			}
		};

		CMIMHelper.getCmAccountManager().addConnectionListener(
				onConnectionListener);
	}
}
