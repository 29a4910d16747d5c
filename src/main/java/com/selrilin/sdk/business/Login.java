/*
 * Logs a user into an XMPP server and reports the outcome to a listener on the main thread.
 * doLogin checks the credentials and the network, stores the credentials in CMChatGlobalStorage,
 * and gets a port from a cached preference or from an HTTP lookup through GetPortTask. doXMPPLogin
 * then starts a background thread that connects, authenticates and posts a result code to
 * mHandler. The handler turns the code into a failure message, or on success runs loginSuccess or
 * just notifies the listener. The login status in CMChatGlobalStorage is shared state:
 * STATE_LOGINING blocks a new attempt, and STATE_NONE set during the connect cancels it.
 */
package com.selrilin.sdk.business;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatConstant;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.IOException;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class Login {

    /**
     * Result codes posted to mHandler as msg.what.
     */
    public static final int LOGIN_FAILED_INVALID_USER = 1;
    public static final int LOGIN_FAILED_TIMEOUT = 2;
    public static final int LOGIN_FAILED_SERVER_ERROR = 3;
    public static final int LOGIN_SUCCESS = 4;
    public static final MyLogger sLogger = MyLogger.getLogger("Login");
    /**
     * Lazily created singleton; destory clears it so the next getInstance builds a new instance.
     */
    private static Login mLogin = null;
    /**
     * Holds the listener of the most recent doLogin call, so an earlier caller is not told the
     * outcome of a later attempt.
     */
    private CMChatListener.OnCMListener mLoginListener = null;
    /**
     * Bound to the application context's main looper so results posted from the login thread reach
     * the listener on the main thread. It is created with the instance, so the account manager's
     * application context must be available before the first getInstance call.
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager()
            .getApplicationContext().getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_FAILED_TIMEOUT:
                    loginFailed("登录超时");
                    break;
                case LOGIN_FAILED_INVALID_USER:
                    // Invalid-user codes also come from XMPPException, so when the network is down
                    // the user sees a connection message instead of a credentials one.
                    if (NetworkUtil.isNetworkConnected(CMIMHelper
                            .getCmAccountManager().getApplicationContext())) {
                        loginFailed("用户名或密码错误，请重新填写");
                    } else {
                        loginFailed("服务器连接失败，请检查网络环境配置！");
                    }
                    break;
                case LOGIN_FAILED_SERVER_ERROR:
                    loginFailed("登录服务器无法访问");
                    break;
                case LOGIN_SUCCESS:
                    sLogger.w("收到登录成功的handle");
                    // Only when mUnrecognized is set does the full loginSuccess setup run, and the
                    // flag is then cleared. Otherwise only the listener is told, and the status
                    // stays as doXMPPLoginServer left it.
                    if (CMChatGlobalStorage.mUnrecognized) {
                        loginSuccess();
                        CMChatGlobalStorage.mUnrecognized = false;
                    } else {
                        if (mLoginListener != null) {
                            mLoginListener.onSuccess();
                        }
                    }

                    break;
            }
        }
    };

    private Login() {

    }

    public static Login getInstance() {
        // The class lock makes concurrent first calls share one instance.
        synchronized (Login.class) {
            if (mLogin == null) {
                mLogin = new Login();
            }
        }
        return mLogin;
    }

    public void doLogin(String userName, String passWord, CMChatListener.OnCMListener loginListener) {
        mLoginListener = loginListener;
        // 验证用户名和密码的合法性
        StringBuffer errorDesc = new StringBuffer("");
        if (!checkLoginDataValidation(userName, passWord, errorDesc)) {
            loginFailed(errorDesc.toString());
        } else {
            //  查看网络是否联通
            if (!NetworkUtil.isNetworkConnected(CMIMHelper
                    .getCmAccountManager().getApplicationContext())) {
                loginFailed("服务器连接失败，请检查网络环境配置！");
            } else {
                CMChatGlobalStorage.getInstance().setLoginUserName(userName);
                CMChatGlobalStorage.getInstance().setLoginPassWord(passWord);
                // During a login already in progress this returns without calling the listener,
                // although the listener and the stored credentials have already been replaced.
                if (CMChatGlobalStorage.getInstance().getLoginStatus() != EnumLoginStatus.STATE_LOGINING) {
                    // -1 means no port is cached.
                    int port = SDKSharedPreferences.getPort(-1);
                    if (port != -1) {
                        CMChatConfig.ServerConfig.XMPP_PORT = port;
                        doXMPPLogin();
                    } else {
                        // The callback ignores its port argument. doXMPPLogin uses whatever
                        // CMChatConfig.ServerConfig.XMPP_PORT holds when the connection is
                        // created.
                        GetPortTask getTask = new GetPortTask(new CMChatListener.OnPortListener() {
                            @Override
                            public void onResult(int port) {
                                doXMPPLogin();
                            }
                        });
                        getTask.execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
                    }
                }
            }
        }
    }

    /**
     * The lock here covers only starting the thread. The work runs on the new thread, which takes
     * the same monitor in doXMPPLoginServer, so overlapping attempts run one after another.
     */
    private synchronized void doXMPPLogin() {
        sLogger.d("doXMPPLogin");
        new Thread() {
            @Override
            public void run() {
                doXMPPLoginServer();
            }
        }.start();
    }

    // 登录XMPP方法
    private synchronized void doXMPPLoginServer() {
        // Connects, checks for cancellation, authenticates, and posts exactly one result code on
        // each path except cancellation, which posts nothing.
        try {
            sLogger.d("xmpp begin to connect, waiting 3min later will timeout");
            // Set before connecting, so a doLogin call made during the connect is rejected by its
            // status check.
            CMChatGlobalStorage.getInstance().setLoginStatus(
                    EnumLoginStatus.STATE_LOGINING);

            connectXMPPServer();

            XMPPConnection connection = XMPPConnectionManager.getInstance()
                    .getConnection();
            sLogger.d(""
                    + CMChatGlobalStorage.getInstance().getLoginStatus());
            // A loginFailed call or any other reset to STATE_NONE during the connect means cancel:
            // the connection is dropped instead of used.
            if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_NONE) {
                // 取消登陆操作，释放资源
                if (connection.isConnected()) {
                    XMPPConnectionManager.getInstance().disconnect();
                }
            } else {
                // A missing connection is reported as a timeout.
                if (connection == null) {
                    // 连接服务器超时
                    sLogger.e("xmpp connect failue "
                            + "，connection == null");
                    mHandler.sendEmptyMessage(LOGIN_FAILED_TIMEOUT);
                } else {
                    sLogger.w("XMPP start to login======" + ",connId:"
                            + connection.getConnectionID() + ",user:"
                            + SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()));
                    // A connection that is already authenticated is not logged in again, yet
                    // success is still posted.
                    if (!connection.isAuthenticated()) {
                        // 发出登陆请求
                        connection.login(SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()),
                                CMChatGlobalStorage.getInstance().getLoginPassWord());
                    }
                    // Stores the JID the server assigned after authentication.
                    SdkUtils.myJid = connection.getUser();
                    mHandler.sendEmptyMessage(LOGIN_SUCCESS);
                    sLogger.w("XMPP connect ok---done");
                }
            }
        } catch (SaslException e) {
            // Each failure path disconnects and posts a code. Invalid-user covers credential
            // rejections; server-error covers I/O failures.
            sLogger.e("xmpp connect failue "
                    + "，SaslException, wrong username or password");
            dealException(e, LOGIN_FAILED_INVALID_USER);
        } catch (IOException e) {
            sLogger.e("xmpp connect failue " + "，IOException");
            dealException(e, LOGIN_FAILED_SERVER_ERROR);
        } catch (XMPPException e) {
            sLogger.e("xmpp connect failue "
                    + "，XMPPException,saslError not authorized");
            dealException(e, LOGIN_FAILED_INVALID_USER);
        } catch (SmackException.ConnectionException e) {
            sLogger.e("xmpp connect failue "
                    + "，ConnectionException");
            dealException(e, LOGIN_FAILED_TIMEOUT);
            // The cached port is removed so the next doLogin asks the port adapter again. The
            // ConnectionException catch must stay above SmackException because it is a subclass.
            SDKSharedPreferences.deletePort();
        } catch (SmackException e) {
            sLogger.e("xmpp connect failue "
                    + "，SmackException");
            dealException(e, LOGIN_FAILED_TIMEOUT);
            SDKSharedPreferences.deletePort();
        }
    }

    /**
     * Creates the connection from IM_HOST and XMPP_PORT only if none exists. A reused connection
     * keeps the port it was built with. It returns true whenever it returns, and failure arrives
     * as an exception.
     */
    private synchronized boolean connectXMPPServer() throws SmackException, IOException,
            XMPPException {
        XMPPConnection connection = XMPPConnectionManager.getInstance()
                .getConnection();
        // XMPP连接
        if (connection == null) {
            XMPPConnectionManager.getInstance().init(CMChatConfig.ServerConfig.IM_HOST,
                    CMChatConfig.ServerConfig.XMPP_PORT);
            connection = XMPPConnectionManager.getInstance().getConnection();
        }
        if (!connection.isConnected()) {
            sLogger.w("use port:" + CMChatConfig.ServerConfig.XMPP_PORT
                    + ",init done and connection.connect() begin");
            connection.connect();
            sLogger.d("connection.connect() success");
            sLogger.d("connectionID: " + connection.getConnectionID());
            sLogger.d("serviceName: " + connection.getServiceName());
            // Service names are recorded only after a fresh connect, not when an already connected
            // connection is reused.
            CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
            CMChatConfig.ServerConfig.xmppConferenceServiceName =
                    "conference." + CMChatConfig.ServerConfig.xmppServiceName;
        }
        return true;
    }

    // 处理异常方法
    private void dealException(Exception e, int msgTag) {
        // The connection is torn down before the code is posted, so the listener hears of the
        // failure only after the disconnect.
        if (e != null) {
            e.printStackTrace();
        }
        // 销毁连接
        XMPPConnectionManager.getInstance().disconnect();
        mHandler.sendEmptyMessage(msgTag);
    }

    // 登录成功
    private void loginSuccess() {
        // For a data path D this gives D/download/personal, then
        // D/download/personal/Thumbnail_Small and D/download/personal/Thumbnail_Middle. The mkdirs
        // results are not checked.
        CMChatGlobalStorage.MTC_DOWNLOAD_PATH = CMChatGlobalStorage.MTC_DATA_PATH + "/download/" + "personal";
        CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH +
                "/Thumbnail_Small";
        File smallFile = new File(CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH);
        if (!smallFile.exists()) {
            smallFile.mkdirs();
        }
        CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH = CMChatGlobalStorage.MTC_DOWNLOAD_PATH +
                "/Thumbnail_Middle";
        File middleFile = new File(CMChatGlobalStorage.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH);
        if (!middleFile.exists()) {
            middleFile.mkdirs();
        }
        sLogger.d("#######loginSuccess####");
        // The status is set before the broadcast, so receivers that read it see the logged-in
        // state.
        CMChatGlobalStorage.getInstance().setLoginStatus(
                EnumLoginStatus.STATE_LOGINED);

        sendLoginStateBroadcast();
        //初始化消息接收，监听等
        MessageService.getService().initMessageListener();
        //获取当前登录账户
        CMIMHelper.getCmAccountManager().getCurrentAccount();
        //通知用户登录成功
        if (mLoginListener != null) {
            mLoginListener.onSuccess();
        }
    }

    // 登录失败
    private void loginFailed(String errorReason) {
        // Also acts as the cancel signal that doXMPPLoginServer checks after connecting.
        CMChatGlobalStorage.getInstance().setLoginStatus(
                EnumLoginStatus.STATE_NONE);
        if (mLoginListener != null) {
            mLoginListener.onFailed(errorReason);
        }
    }

    /**
     * The checks run in order and stop at the first failure, so on false errorSb gets exactly one
     * message. Null and empty strings both fail through TextUtils.isEmpty.
     */
    private boolean checkLoginDataValidation(String userName, String passWord, StringBuffer errorSb) {
        boolean result = false;
        if (TextUtils.isEmpty(userName)) {
            errorSb.append("用户名或密码错误，请重新填写");
        } else if (TextUtils.isEmpty(passWord)) {
            errorSb.append("用户名或密码错误，请重新填写");
        } else if (!SdkUtils.checkUserName(userName)) {
            errorSb.append("用户名或密码错误，请重新填写");
        } else if (!SdkUtils.checkPassWord(passWord, false)) {
            errorSb.append("用户名或密码错误，请重新填写");
        } else {
            result = true;
        }
        return result;
    }

    public void destory() {
        mLogin = null;
    }

    // 发送登录状态的广播
    public static void sendLoginStateBroadcast() {
        // The intent carries only the action and no extras.
        Intent intent = new Intent();
        intent.setAction(CMChatConstant.Broadcast.BROADCAST_LOGIN_STATE);
        Context mContext = CMIMHelper.getCmAccountManager().getApplicationContext();
        // If the context is null, the broadcast is skipped.
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }

    // 发送上线重连成功的广播
    public static void sendReconnectSuccess() {
        Intent intent = new Intent();
        intent.setAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ONLINE);
        // Unlike the login-state broadcast, this does not check for a null context.
        CMIMHelper.getCmAccountManager().getApplicationContext().sendBroadcast(intent);
    }

    // 发送连接中断或者上线重连失败的广播
    public static void sendDisConnectedOrReconnectFailed() {
        Intent intent = new Intent();
        intent.setAction(CMChatConstant.Broadcast.BROADCAST_XMPP_OFFLINE);
        CMIMHelper.getCmAccountManager().getApplicationContext().sendBroadcast(intent);
    }
}
