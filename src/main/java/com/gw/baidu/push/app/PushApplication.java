/*
 * Application object holding the app-wide singletons: it stores itself in a static field for
 * getInstance, opens one DBHelper and wraps it in UserDB, GroupsDB, NotifyDB, MessageGroupDB,
 * MsgStateDB and RecentGroupDB, loads the "push_sp" preferences and initialises the chat SDK with
 * the app key resource. Activities reach all of these through getInstance.
 */
package com.gw.baidu.push.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.gw.baidu.push.R;
import com.gw.baidu.push.activity.ChatActivity;
import com.gw.baidu.push.db.DBHelper;
import com.gw.baidu.push.db.GroupsDB;
import com.gw.baidu.push.db.MessageGroupDB;
import com.gw.baidu.push.db.MsgStateDB;
import com.gw.baidu.push.db.NotifyDB;
import com.gw.baidu.push.db.RecentGroupDB;
import com.gw.baidu.push.db.UserDB;
import com.gw.baidu.push.util.CommUtil;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.manager.CMIMHelper;

public class PushApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null until the Application has been created.
	 */
	private static PushApplication mApplication;
	private SharePreferenceUtil mSpUtil;
	private UserDB mUserDB;
	private GroupsDB mGroupsDB;
	private NotifyDB mNotifyDB;
	private MessageGroupDB mMessageGroupDB;
	private MsgStateDB mMsgStateDB;
	private RecentGroupDB mRecentGroupDB;
	private RemoteViews mRemoteViews;

	public static PushApplication getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		mSpUtil = new SharePreferenceUtil(this, "push_sp");
		// One helper for every table wrapper, so they all open the same push.db through it.
		DBHelper helper = new DBHelper(this);
		mUserDB = new UserDB(helper);
		mGroupsDB = new GroupsDB(helper);
		mNotifyDB = new NotifyDB(helper);
		mMessageGroupDB = new MessageGroupDB(helper);
		mMsgStateDB = new MsgStateDB(helper);
		mRecentGroupDB = new RecentGroupDB(helper);
		// 通知栏消息的布局
		mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		// 语音文件的缓存目录
		ChatActivity.cachePath = getCacheDir().getPath();
		// 初始化聊天SDK
		CMIMHelper.getCmAccountManager().init(this, getString(R.string.app_key));
	}

	public SharePreferenceUtil getSpUtil() {
		return mSpUtil;
	}

	/**
	 * Delegates to CommUtil with this Application as the context.
	 */
	public boolean isNetworkConnected() {
		return CommUtil.isNetConnected(this);
	}

	public UserDB getUserDB() {
		return mUserDB;
	}

	public GroupsDB getGroupsDB() {
		return mGroupsDB;
	}

	public NotifyDB getNotifyDB() {
		return mNotifyDB;
	}

	public MessageGroupDB getMessageGroupDB() {
		return mMessageGroupDB;
	}

	public MsgStateDB getMsgStateDB() {
		return mMsgStateDB;
	}

	public RecentGroupDB getRecentGroupDB() {
		return mRecentGroupDB;
	}

	public RemoteViews getRemoteViewsView() {
		return mRemoteViews;
	}

	public NotificationManager getNotificationManager() {
		// Looked up from the system on each call, not cached.
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
