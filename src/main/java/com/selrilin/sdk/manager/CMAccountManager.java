/*
 * Serves as the SDK's account entry point: it keeps the application context and app key, builds
 * the on-disk folder layout, and passes login, registration and profile updates to the Login,
 * Register and AccountUpdate singletons after checking arguments. init must run first, because
 * directory setup, the receiver and logout all read the context it stores. doLogin registers a
 * receiver that turns connectivity and XMPP broadcasts into login-status changes and listener
 * calls. doLogOut removes that receiver and ends the connection; when one exists, it also destroys
 * the other managers and this singleton.
 */
package com.selrilin.sdk.manager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.AccountUpdate;
import com.selrilin.sdk.business.Login;
import com.selrilin.sdk.business.MessageService;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatConstant;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener.OnCMListener;
import com.selrilin.sdk.utils.CMChatListener.OnConnectionListener;
import com.selrilin.sdk.utils.CommonUtils;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 账户管理
 */
public class CMAccountManager {
	public static final MyLogger sLogger = MyLogger
			.getLogger("CMAccountManager");

	/**
	 * Reset to null by destory, so after a logout with a live connection getInstance returns a
	 * new, empty manager.
	 */
	private static CMAccountManager mCMAccountManagerInstance = null;

	/**
	 * Static, so the context outlives destory and a later instance still sees it without init
	 * running again.
	 */
	private static Context mAppContext = null;

	private CMContact mCurrentAccount = null;

	/**
	 * Holds a single listener; the receiver calls it for offline, online, account-conflict and
	 * account-destroyed broadcasts.
	 */
	private OnConnectionListener mOnConnectionListener = null;

	private CMAccountManager() {
	}

	protected static CMAccountManager getInstance() {
		// Locking on the class makes the null check and the creation atomic, so concurrent first
		// calls share one instance; the read after the block is not synchronised.
		synchronized (CMAccountManager.class) {
			if (mCMAccountManagerInstance == null) {
				mCMAccountManagerInstance = new CMAccountManager();
			}
		}
		return mCMAccountManagerInstance;
	}

	/**
	 * 初始化传入上下文context和appkey
	 * 
	 * @param context
	 * @param appkey
	 */
	public void init(Context context, String appkey) {
		sLogger.e("==do init");
		// A null context makes init do nothing at all, skipping both the key check and the
		// directory setup.
		if (null != context) {
			mAppContext = context;
			if (SdkUtils.checkAppKey(appkey)) {
				// A key accepted by checkAppKey is stored trimmed and lowercased; pathConfig runs
				// only after mAppContext is set because it reads it.
				CMChatConfig.appKey = appkey.trim().toLowerCase();
				pathConfig();
			} else {
				throw new RuntimeException(
						"app key 传入出错,应该为6位数字后加2位字母");
			}
		}
	}

	/**
	 * 注册EAS连接状态监听
	 * 
	 * @param listener
	 */
	public void addConnectionListener(OnConnectionListener listener) {
		// A null listener is ignored and keeps the earlier one; a non-null one replaces it.
		if (null != listener) {
			mOnConnectionListener = listener;
		}
	}

	/**
	 * 开启网络状态监听和eas状态监听
	 */
	private void registerBroadcast() {
		
		// Listens for system connectivity changes plus the SDK's own online, offline,
		// account-conflict and account-destroyed broadcasts, all handled in mAppReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ONLINE);
		intentFilter.addAction(CMChatConstant.Broadcast.BROADCAST_XMPP_OFFLINE);
		intentFilter.addAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_CONFILCT);
		intentFilter.addAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_DESTROYED);
		mAppContext.registerReceiver(mAppReceiver, intentFilter);
	}

	/**
	 * 关闭网络状态监听和EAS状态监听
	 */
	private void unRegisterBroadcast() {
		if (mAppContext != null && mAppReceiver != null) {
			try {
				mAppContext.unregisterReceiver(mAppReceiver);
			} catch (Exception e) {
				// java.lang.IllegalArgumentException: Receiver not registered
				e.printStackTrace();
			}
		}
	}

	public Context getApplicationContext() {
		return mAppContext;
	}

	/**
	 * 登录
	 * 
	 * @param userName
	 * @param passWord
	 * @param loginListener
	 */
	public void doLogin(String userName, String passWord,
			OnCMListener loginListener) {
		sLogger.e("==doLogin");
		// The listener is checked before the receiver is registered, so a null listener leaves no
		// receiver behind.
		if (null == loginListener) {
			throw new NullPointerException();
		}
		registerBroadcast();
		Login.getInstance().doLogin(userName, passWord, loginListener);
	}

	/**
	 * 退出登录
	 */
	public void doLogOut() {
		sLogger.e("==doLogOut");
		unRegisterBroadcast();
		// The status becomes none and the message manager is released whether or not a connection
		// exists; everything inside the conn check below is skipped when it is null.
		CMChatGlobalStorage.getInstance().setLoginStatus(
				EnumLoginStatus.STATE_NONE);
		CMMessageManager.getInstance().release();
		// 退出登录
		XMPPConnection conn = XMPPConnectionManager.getInstance()
				.getConnection();
		if (conn != null) {
			ReconnectionManager.stopReconection();// 停止重连线程
			conn.reSet();
			if (conn.isConnected()) {
				// The disconnect runs on a new thread, so doLogOut returns without waiting for it
				// and the cleanup below runs alongside it.
				new Thread() {
					public void run() {
						try {
							sLogger.d("release 断开连接操作   ");
							XMPPConnectionManager.getInstance()
									.disconnect();// 断开长连接
							// Set only after the disconnect call returns without an exception; the
							// receiver checks this flag so later network changes no longer move
							// the status to standby.
							CMChatGlobalStorage.mUnrecognized = true;
						} catch (Exception e) {
							if (e != null) {
								e.printStackTrace();
							}
						}
					}
				}.start();

			}

			((NotificationManager) getApplicationContext().getSystemService(
					Context.NOTIFICATION_SERVICE)).cancelAll();// 关闭已存在的通知栏
			HotPotHttpClient.closeHttpConnection();
			// Runs last, after the connection, notifications and HTTP client are handled, and also
			// drops this singleton.
			destory();

		}

	}

	/**
	 * 注册，成功调用{@link OnCMListener#onSuccess}
	 * 
	 * @param registerInfo
	 *            Hashmap <br>
	 * @param mListener
	 */
	public void createAccount(HashMap<String, String> registerInfo,
			OnCMListener mListener) {
		if (null == registerInfo || null == mListener) {
			throw new NullPointerException();
		}
		// A missing map key gives null; the user name is checked by checkUserName, and a failure
		// is reported through the listener instead of being thrown.
		String userName = registerInfo.get("userName");
		String nickName = registerInfo.get("nickName");
		String passWord = registerInfo.get("passWord");
		String confirmPassWord = registerInfo
				.get("confirmPassWord");

		if (!SdkUtils.checkUserName(userName)) {
			mListener.onFailed("用户名不合法");
			return;
		}
		// An empty nickname falls back to the user name, and the result is trimmed, e.g. a
		// nickname of "  Tom " is sent as "Tom".
		if (TextUtils.isEmpty(nickName)) {
			nickName = userName;
		}
		nickName = nickName.trim();
		Register.getInstance().createAccount(userName, nickName, passWord,
				confirmPassWord, mListener);
	}

	/**
	 * 得到服务器配置后参数
	 * 
	 * @param registerInfo
	 * @param mListener
	 */
	public void getConfigurationForm(HashMap<String, String> registerInfo,
			OnCMListener mListener) {

		// Unlike createAccount, only a null listener throws here; a null map is reported through
		// onFailed, since the listener is known to exist by then.
		if (null == mListener) {
			throw new NullPointerException("监听不能为空");
		}
		if (null == registerInfo) {
			mListener.onFailed("参数无效!");
			return;
		}
		String userName = registerInfo.get("userName");
		String nickName = registerInfo.get("nickName");
		String phone = registerInfo.get("phone");
		String passWord = registerInfo.get("passWord");
		String confirmPassWord = registerInfo
				.get("confirmPassWord");

		if (!SdkUtils.checkUserName(userName)) {
			mListener.onFailed("用户名不合法");
			return;
		}
		if (TextUtils.isEmpty(nickName)) {
			nickName = userName;
		}
		nickName = nickName.trim();
		// phone is forwarded without any check; Register gets the same checked name and defaulted
		// nickname as in createAccount.
		Register.getInstance().getConfigurationForm(userName, nickName, phone,
				passWord, confirmPassWord, mListener);
	}

	/**
	 * 提交注册信息
	 * 
	 * @param code
	 * @param mListener
	 */
	public void createAccountWithCode(String code, OnCMListener mListener) {

		if (null == code || null == mListener) {
			throw new NullPointerException();
		}
		Register.getInstance().createAccountWithCode(code, mListener);
	}

	/**
	 * 获取修改手机号所需要的验证码
	 * 
	 * @param phoneNum
	 * @param updatePhoneNumListener
	 */
	public void requestUpdatePhoneNumber(String phoneNum,
			OnCMListener updatePhoneNumListener) {
		AccountUpdate.getInstance().getUpdatePhoneNumberVerificationCode(
				phoneNum, updatePhoneNumListener);
	}

	/**
	 * 
	 * @param verificatinCode
	 *            手机号对应的验证码
	 * @param contacts
	 *            需要更新的联系人
	 * @param updatePhoneNumListener
	 */
	public void updatePhoneNumber(String verificatinCode,
			List<String> contacts, OnCMListener updatePhoneNumListener) {
		// The delegate takes the contacts before the code, the reverse of this method's own
		// parameter order.
		AccountUpdate.getInstance().updatePhoneNumWithVerificationCode(
				contacts, verificatinCode, updatePhoneNumListener);
	}

	/**
	 * 更新昵称
	 * 
	 * @param newNickName
	 * @param contacts
	 *            需要更新的联系人集合
	 * @param updateNickNameListener
	 */
	public void updateNickName(String newNickName, List<String> contacts,
			OnCMListener updateNickNameListener) {
		AccountUpdate.getInstance().updateNickName(newNickName, contacts,
				updateNickNameListener);
	}

	/**
	 * 服务销毁
	 */
	private void destory() {
		// Destroys each collaborating manager, then clears the singleton reference; the static
		// mAppContext is left as it is.
		MessageService.getService().destory();
		Login.getInstance().destory();
		Register.getInstance().destory();
		CMChatGlobalStorage.getInstance().destory();
		CMGroupManager.getInstance().destroy();
		CMContactManager.getInstance().destory();
		mCMAccountManagerInstance = null;
	}

	private void pathConfig() {
		// Every path is built from the data directory, e.g. the update folder is the data path
		// plus "/download/appupdate", and mkdirs creates missing parents and leaves existing
		// folders as they are.
		String rootDir = CommonUtils.getDataDir(mAppContext);
		CMChatGlobalStorage.MTC_DATA_PATH = rootDir + CMChatConfig.APPConfig.EXTRA_STORAGE_ROOT_DIR;
		CMChatGlobalStorage.MTC_DATA_EMAIL_PATH = CMChatGlobalStorage.MTC_DATA_PATH
				+ "/email";
		CMChatGlobalStorage.MTC_PROFILE_PATH = CMChatGlobalStorage.MTC_DATA_PATH
				+ "/profiles";
		CMChatGlobalStorage.MTC_LOG_PATH = CMChatGlobalStorage.MTC_DATA_PATH
				+ "/log";
		CMChatGlobalStorage.MTC_CRASH_LOG_PATH = CMChatGlobalStorage.MTC_DATA_PATH
				+ "/crash_log";
		CMChatGlobalStorage.MTC_DOWNLOAD_PATH = CMChatGlobalStorage.MTC_DATA_PATH
				+ "/download";
		CMChatGlobalStorage.MTC_DOWNLOAD_APP_UPDATE_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH
				+ "/appupdate";

		File file = new File(CMChatGlobalStorage.MTC_DATA_PATH);
		file.mkdirs();

		file = new File(CMChatGlobalStorage.MTC_DATA_EMAIL_PATH);
		file.mkdirs();

		file = new File(CMChatGlobalStorage.MTC_LOG_PATH);
		file.mkdirs();

		file = new File(CMChatGlobalStorage.MTC_CRASH_LOG_PATH);
		file.mkdirs();

		file = new File(CMChatGlobalStorage.MTC_DOWNLOAD_PATH);
		file.mkdirs();

		file = new File(CMChatGlobalStorage.MTC_DOWNLOAD_APP_UPDATE_PATH);
		file.mkdirs();

		// The PicPool folder under the root directory is deleted on every init, so its contents
		// never carry over from one init to the next.
		File picPoolDir = new File(rootDir + "/PicPool");
		if (picPoolDir != null) {
			CommonUtils.delete(picPoolDir);
		}

		file = new File(CMChatGlobalStorage.MTC_PROFILE_PATH);
		file.mkdirs();
	}

	public CMContact getCurrentAccount() {
		// Looked up from the contact manager only while the cache is null, so a null result is
		// retried on the next call.
		if (mCurrentAccount == null) {
			mCurrentAccount = CMIMHelper.getCmContactManager()
					.getLoginedUserInfo();
		}
		return mCurrentAccount;
	}

	private BroadcastReceiver mAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = false;
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				XMPPConnection conn = XMPPConnectionManager.getInstance()
						.getConnection();
				if (conn != null && conn.isConnected()) {
					connected = true;
				}

				// Nothing changes while the network is down. With the network up, a live XMPP
				// connection marks the user logged in. Otherwise the status moves to standby,
				// unless logout has set mUnrecognized or a login is already under way.
				if (NetworkUtil.isNetworkConnected(mAppContext)) {
					if (connected) {
						CMChatGlobalStorage.getInstance().setLoginStatus(
								EnumLoginStatus.STATE_LOGINED);
						Login.sendLoginStateBroadcast();
					} else {
						if (!CMChatGlobalStorage.mUnrecognized
								&& CMChatGlobalStorage.getInstance()
										.getLoginStatus() != EnumLoginStatus.STATE_LOGINING) {
							CMChatGlobalStorage.getInstance().setLoginStatus(
									EnumLoginStatus.STATE_STANDBY);
							Login.sendLoginStateBroadcast();
						}

					}
				}

			} else if (CMChatConstant.Broadcast.BROADCAST_XMPP_OFFLINE.equals(action)) {
				if (null != mOnConnectionListener) {
					mOnConnectionListener.onDisConnected();
				}
			} else if (CMChatConstant.Broadcast.BROADCAST_XMPP_ONLINE.equals(action)) {
				// The online packet is sent first, so onReConnected runs only after
				// sendOnlinePacketAfterReconected has been called.
				XMPPConnectionManager.getInstance()
						.sendOnlinePacketAfterReconected();

				if (null != mOnConnectionListener) {
					mOnConnectionListener.onReConnected();
				}
			} else if (CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_CONFILCT
					.equals(action)) {
				if (null != mOnConnectionListener) {
					mOnConnectionListener.onAccountConflict();
				}
			} else if (CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_DESTROYED.equals(action)) {
				if (null != mOnConnectionListener) {
					mOnConnectionListener.onAccountDestroyed();
				}
			}
		}
	};
}
