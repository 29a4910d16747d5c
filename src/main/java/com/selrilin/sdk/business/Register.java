/*
 * Validates registration input and creates XMPP accounts on background threads, then reports the
 * results to caller listeners on the main thread. There are two flows: createAccount registers a
 * username, nickname and password in one step, while the phone flow first creates the account with
 * a phone attribute through getConfigurationForm and stores a RegisterForm, after which
 * createAccountWithCode submits the same data again together with a verification code. Both flows
 * go through setPort, which either uses a stored port or fetches one first, and then through
 * connectXMPPServer on a worker thread. Results become mHandler messages whose code decides
 * whether mRegisterListener or mListener is called. Both listeners are fields of a singleton, so a
 * newer call replaces the listener of an earlier one.
 */
package com.selrilin.sdk.business;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 注册 业务管理类
 *
 */
public class Register {
    public static final MyLogger sLogger = MyLogger.getLogger("Register");
    /**
     * Message codes for mHandler: the first two are delivered to mRegisterListener, and the two
     * code-step values are delivered to mListener.
     */
    public static final int REGISTER_FAILED = 0x21;
    public static final int REGISTER_SUCCESS = 0x22;
    public static final int REGISTER_CODE_SUCCESS = 0x23;
    public static final int REGISTER_CODE_FAILED = 0x24;

    private static Register mRegister = null;

    /**
     * Set by connectXMPPServer and read by the worker thread right after that method returns true.
     */
    private XMPPConnection connection = null;
    // 第一次注册监听
    private CMChatListener.OnCMListener mRegisterListener = null;
    // 注册 验证码 监听
    private CMChatListener.OnCMListener mListener = null;
    /**
     * Filled only after getConfigurationForm's account creation succeeds, and never cleared here,
     * so createAccountWithCode always uses the most recent successful form.
     */
    private RegisterForm form;

    private Register() {

    }

    /**
     * Same lazy singleton pattern as MessageService; mHandler is created during construction, so
     * the account manager's application context must already exist on the first call.
     */
    public static Register getInstance() {
        synchronized (Register.class) {
            if (mRegister == null) {
                mRegister = new Register();
            }
        }
        return mRegister;
    }

    /**
     * Creates a new account
     */
    public void createAccount(
            final String userName,
            final String nickName,
            final String passWord,
            final String confirmPassWord,
            final CMChatListener.OnCMListener registerListener) {
        // 注册用户数据验证
        if (!checkRegisterData(userName, nickName, passWord, confirmPassWord, registerListener)) {
            // When registerListener is null, checkRegisterData returns false without reporting, so
            // this call ends silently with no callback.
            return;
        }

        // Stored before the network check because both that check and mHandler report through this
        // field.
        mRegisterListener = registerListener;
        // 获得当前应用程序的环境
        Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
        // 判断网络是否可用
        if (!NetworkUtil.isNetworkConnected(context)) {
            mRegisterListener.onFailed("服务器连接失败，请检查网络环境配置！");
            return;
        }
        // Passing a null phoneNumber is what makes setPort and getPort choose the one-step path.
        setPort(userName, nickName, null, passWord, registerListener);
    }

    /**
     * 创建用户线程方法
     */
    private void doCreateAccount(
            final String userName,
            final String nickName,
            final String passWord,
            final CMChatListener.OnCMListener registerListener) {

        // Each call starts its own thread. Because connectXMPPServer is synchronized, concurrent
        // registrations connect one at a time, but they still share the connection field.
        new Thread() {
            public void run() {
                //连接xmpp服务器
                boolean flag = connectXMPPServer();
                //判断是否连接xmpp服务器
                if (flag) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    attributes.put("name", nickName);
                    attributes.put("appid", CMChatConfig.appKey);
                    try {
                        amgr.createAccount(userName, passWord, attributes);
                        // 注册成功
                        Message msg = mHandler.obtainMessage(REGISTER_SUCCESS);
                        msg.sendToTarget();
                    } catch (Exception e) {
                        // Any exception, including a server rejection, becomes REGISTER_FAILED
                        // with a text chosen by registerException from the exception message.
                        registerException(e, REGISTER_FAILED);
                    }
                } else {
                    // An empty message has a null obj, so the handler reports the network-failure
                    // text.
                    mHandler.sendEmptyMessage(REGISTER_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }

        }.start();
    }


    /**
     * 设置port
     */
    private void setPort(final String userName,
                         final String nickName,
                         final String phoneNumber,
                         final String passWord,
                         final CMChatListener.OnCMListener registerListener) {

        // -1 is the "no stored port" value. A stored port is copied into XMPP_PORT so that
        // connectXMPPServer's init uses it when no connection exists yet.
        int newPort = SDKSharedPreferences.getPort(-1);

        if (newPort != -1) {
            // 已经获取过了
            CMChatConfig.ServerConfig.XMPP_PORT = newPort;
            if (phoneNumber != null) {
                // 第二次注册
                doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);

            } else {
                // 第一次注册
                doCreateAccount(userName, nickName, passWord, registerListener);
            }
        } else {
            // 第一次获取 port
            getPort(userName, nickName, phoneNumber, passWord, registerListener);
        }
    }

    private void getPort(final String userName,
                         final String nickName,
                         final String phoneNumber,
                         final String passWord,
                         final CMChatListener.OnCMListener registerListener) {

        // When the task reports back, the callback makes the same phone-number choice as setPort.
        GetPortTask getTask = new GetPortTask(new CMChatListener.OnPortListener() {

            @Override
            public void onResult(int newPort) {
                if (phoneNumber != null) {
                    // 第二次注册
                    doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);

                } else {
                    // 第一次注册
                    doCreateAccount(userName, nickName, passWord, registerListener);
                }

            }
        });
        // The task is pointed at the port adapter address from the server config.
        getTask.execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
    }

    /**
     * 第二次注册-获取 验证码
     */
    public void getConfigurationForm(
            final String userName,
            final String nickName,
            final String phoneNumber,
            final String passWord,
            final String confirmPassWord,
            final CMChatListener.OnCMListener registerListener) {
        // 注册用户数据验证
        if (!checkRegisterData(userName, nickName, phoneNumber, passWord, confirmPassWord, registerListener)) {
            // The phone variant of checkRegisterData also validates phoneNumber, so an invalid
            // number stops the flow here with a listener message.
            return;
        }
        // 第二次注册-获取 验证码
        mRegisterListener = registerListener;
        // 获得当前应用程序的环境
        Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
        // 判断网络是否可用
        if (!NetworkUtil.isNetworkConnected(context)) {
            mRegisterListener.onFailed("服务器连接失败，请检查网络环境配置！");
            return;
        }

        // A non-null phoneNumber sends setPort to doGetConfigurationForm rather than
        // doCreateAccount.
        setPort(userName, nickName, phoneNumber, passWord, registerListener);
    }

    public void doGetConfigurationForm(
            final String userName,
            final String nickName,
            final String phoneNumber,
            final String passWord,
            final CMChatListener.OnCMListener registerListener) {
        new Thread() {
            public void run() {
                //连接xmpp服务器
                boolean flag = connectXMPPServer();
                //判断是否连接xmpp服务器
                if (flag) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    attributes.put("name", nickName);
                    attributes.put("phone", phoneNumber);
                    attributes.put("appid", CMChatConfig.appKey);
                    try {
                        amgr.createAccount(userName, passWord, attributes);
                        // 注册成功
                        Message msg = mHandler.obtainMessage(REGISTER_SUCCESS);
                        // The form is stored before the success message is sent, so a listener
                        // that calls createAccountWithCode as soon as it hears success will find
                        // the form.
                        Register.this.form = new RegisterForm(userName, nickName, phoneNumber, passWord);
                        msg.sendToTarget();
                    } catch (Exception e) {
                        registerException(e, REGISTER_FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(REGISTER_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }

        }.start();
    }

    /**
     * 第二次注册-执行 验证码
     */
    public void createAccountWithCode(String verificationCode, CMChatListener.OnCMListener mListener) {
        // Fails fast without touching the network if no getConfigurationForm call has succeeded
        // yet.
        if (form == null) {
            mListener.onFailed("请先获取验证码");
            return;
        }

        boolean flag = SdkUtils.checkVerificationCode(verificationCode);
        if (!flag) {
            mListener.onFailed("验证码为4位的数字，请重新输入");
            return;
        }
        // Saved in the field because the result arrives later through mHandler's code-step cases,
        // not through a direct return.
        this.mListener = mListener;
        doXMPPRegisterWithVerificationCode(form.getUserName(), form.getNickName(), form.getPhoneNumber(),
                form.getPassWord(), verificationCode);
    }


    /**
     * 注册数据验证
     */
    public void doRegisterDataValidation(
            String userName,
            String nickName,
            String phoneNumber,
            String passWord,
            String confirmPassWord,
            CMChatListener.OnCMListener registerListener) {

        // Only validates and never contacts the server; on failure the listener has already heard
        // from checkRegisterData, and onSuccess is called only when every check passes.
        boolean flag = checkRegisterData(userName, nickName, phoneNumber, passWord, confirmPassWord,
                registerListener);
        if (flag) {
            registerListener.onSuccess();
        }
    }


    /**
     * 注册数据验证（第二次注册）
     */
    private boolean checkRegisterData(String userName, String nickName, String phoneNumber,
                                      String passWord, String confirmPassWord,
                                      CMChatListener.OnCMListener registerListener) {
        // With a null listener it returns false without reporting anything.
        if (registerListener != null) {
            StringBuffer errorDesc = new StringBuffer("");
            // The checks stop at the first failure, so the listener receives exactly one message;
            // for example, a valid username with an empty password yields only the empty-password
            // text.
            boolean flag = verifyRegisterData(userName, passWord, errorDesc);
            if (!flag) {
                registerListener.onFailed(errorDesc.toString());
                return false;
            }

            // 昵称
            flag = SdkUtils.checkNickName(nickName);
            if (!flag) {
                registerListener.onFailed("昵称不合法，请重新输入");
                return false;
            }

            // 手机号码
            flag = SdkUtils.isMobileNO(phoneNumber);
            if (!flag) {
                registerListener.onFailed("手机号输入不合法, 请重新输入");
                return false;
            }

            // passWord is non-null here because verifyRegisterData has already rejected empty
            // passwords.
            if (!passWord.equals(confirmPassWord)) {
                registerListener.onFailed("两次输入的密码不一致，请重新输入");
                return false;
            }
            // 验证成功
            return true;
        }
        return false;
    }

    /**
     * 注册数据验证（第一次注册）
     */
    private boolean checkRegisterData(String userName, String nickName, String passWord,
                                      String confirmPassWord, CMChatListener.OnCMListener registerListener) {
        if (registerListener != null) {
            StringBuffer errorDesc = new StringBuffer("");
            boolean flag = verifyRegisterData(userName, passWord, errorDesc);
            if (!flag) {
                registerListener.onFailed(errorDesc.toString());
                return false;
            }

            // 昵称
            flag = SdkUtils.checkNickName(nickName);
            if (!flag) {
                registerListener.onFailed("昵称不合法，请重新输入");
                return false;
            }

            if (!passWord.equals(confirmPassWord)) {
                registerListener.onFailed("两次输入的密码不一致，请重新输入");
                return false;
            }
            // 验证成功
            return true;
        }
        return false;
    }

    /**
     * 向xmpp服务器提交注册信息（第二次注册）
     */
    private void doXMPPRegisterWithVerificationCode(
            final String userName,
            final String nickName,
            final String phoneNumber,
            final String passWord,
            final String verificationCode) {

        new Thread() {
            public void run() {
                //连接xmpp服务器
                boolean flag = connectXMPPServer();
                //判断是否连接xmpp服务器
                if (flag) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    // name is only added when present; phone and appid are always sent.
                    if (nickName != null) {
                        attributes.put("name", nickName);
                    }
                    attributes.put("phone", phoneNumber);
                    attributes.put("appid", CMChatConfig.appKey);

                    try {
                        amgr.createAccountWithVerificationCode(userName, passWord, verificationCode, attributes);
                        mHandler.sendEmptyMessage(REGISTER_CODE_SUCCESS);
                    } catch (Exception e) {
                        // Failures at this step use the code-step value, so they go to mListener
                        // rather than mRegisterListener.
                        registerException(e, REGISTER_CODE_FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(REGISTER_CODE_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }

        }.start();
    }

    /**
     * 连接xmpp服务器
     */
    public synchronized boolean connectXMPPServer() {
        try {
            connection = XMPPConnectionManager.getInstance().getConnection();

            if (connection != null) {
                // This early return leaves the recorded service names untouched.
                if (connection.isConnected())
                    return true;
                sLogger.d("start " + " connect XMPPServer");
                connection.connect();
                sLogger.d("connect success ");
                sLogger.d(" serviceName: " + connection.getServiceName());
                CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
                CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference."
                        + CMChatConfig.ServerConfig.xmppServiceName;

                return true;
            }
            XMPPConnectionManager.getInstance()
                    .init(CMChatConfig.ServerConfig.IM_HOST, CMChatConfig.ServerConfig.XMPP_PORT);

            connection = XMPPConnectionManager.getInstance().getConnection();
            sLogger.d("start " + " connect XMPPServer");
            connection.connect();
            sLogger.d("connect success ");
            sLogger.d(" serviceName: " + connection.getServiceName());
            CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
            CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference."
                    + CMChatConfig.ServerConfig.xmppServiceName;
            return true;
        } catch (IOException e) {
            sLogger.d("xmpp connect failue ，IOException");
            dealException(e);
        } catch (XMPPException e) {
            sLogger.d("xmpp connect failue ，XMPPException");
            dealException(e);
        } catch (SmackException.ConnectionException e) {
            sLogger.e("xmpp connect failue ，ConnectionException");
            dealException(e);
            SDKSharedPreferences.deletePort();
        } catch (SmackException e) {
            sLogger.d("xmpp connect failue ，SmackException");
            dealException(e);
            SDKSharedPreferences.deletePort();
        }
        // Every caught failure ends here, and callers turn false into a failure message.
        return false;
    }

    /**
     * 用户注册异常方法处理
     *
     * @param exception 异常参数
     */
    private void registerException(Exception exception, int failed) {
        // Substrings are tested in order and the first match wins; a message containing both 1003
        // and 1005 yields the invalid-username text. A null message leaves obj empty, so the
        // handler shows the network text. A null exception sends no message and is only logged.
        if (exception != null) {
            exception.printStackTrace();
            String errorMsg = exception.getMessage();
            // 获得一个消息对象，将注册失败的消息添加到消息队列里面
            Message msg = new Message();
            msg.what = failed;
            msg.obj = "";
            if (errorMsg != null) {
                if (errorMsg.indexOf("1002") != -1) {
                    msg.obj = "验证码不正确，请重新输入！";

                } else if (errorMsg.indexOf("1003") != -1) {
                    msg.obj = "该用户名无效！";

                } else if (errorMsg.indexOf("1004") != -1) {
                    msg.obj = "该手机号已被注册！";

                } else if (errorMsg.indexOf("1005") != -1) {
                    msg.obj = "该用户已存在！";

                } else {
                    msg.obj = "用户注册失败！";
                }

            }
            mHandler.sendMessage(msg);
            exception.printStackTrace();
        }
        sLogger.d("createAccount()方法失败 ");
    }

    /**
     * 异常处理方法
     *
     * @param e 异常参数
     */
    private void dealException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            sLogger.d("Before " + " Register,ConnectionServer Error " + " Exception " + " Message:"
                    + e.getMessage());
        }
    }

    /**
     * Appends one description to errorDesc at most and returns true only when all four checks
     * pass.
     */
    private boolean verifyRegisterData(String userName, String passWord, StringBuffer errorDesc) {
        boolean flag = false;
        // A username made only of whitespace counts as empty.
        if (userName == null || userName.trim().length() == 0) {
            errorDesc.append("用户名不能为空！");
        } else if (!SdkUtils.checkUserName(userName)) {
            errorDesc.append("用户名不合法");
        } else if (TextUtils.isEmpty(passWord)) {
            errorDesc.append("密码不能为空！");
        } else if (!SdkUtils.checkPassWord(passWord)) {
            errorDesc.append("密码不合法");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 处理注册结果消息
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager().getApplicationContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 用户注册失败
                case REGISTER_FAILED:
                    if (mRegisterListener != null) {
                        // An empty obj, as sent after a connection failure, falls back to the
                        // network-failure text.
                        if (msg.obj != null && msg.obj.toString().length() > 0) {
                            mRegisterListener.onFailed(msg.obj.toString());
                        } else {
                            mRegisterListener.onFailed("服务器连接失败，请检查网络环境配置！");
                        }
                    }
                    break;
                // 用户注册成功
                case REGISTER_SUCCESS:
                    if (mRegisterListener != null) {
                        mRegisterListener.onSuccess();
                    }
                    break;
                case REGISTER_CODE_SUCCESS:
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                    break;

                case REGISTER_CODE_FAILED:
                    if (mListener != null) {
                        if (msg.obj != null && msg.obj.toString().length() > 0) {
                            mListener.onFailed(msg.obj.toString());
                        } else {
                            mListener.onFailed("服务器连接失败，请检查网络环境配置！");
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Only drops the singleton reference; threads already started keep using the old instance, its
     * handler and its listeners.
     */
    public void destory() {
        mRegister = null;

    }
}
