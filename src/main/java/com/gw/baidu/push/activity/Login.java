/*
 * Signs a user in with a phone number and an SMS verification code, then logs into a chat account
 * and opens MsgFragActivity. Tapping getCode checks the number, starts a countdown on the button
 * and runs RequestValidCode. An SMS receiver, registered from onStart to onStop, copies the code
 * from an incoming message into checkCode. Tapping login goes through attemptLogin, which posts
 * MSG_LOGIN to mHandler; the handler runs UserLoginTask, and on success that task posts XIAO_LOGIN
 * for the second login stage. The UI thread, the background tasks and the receiver all share
 * mHandler, mProgress, mName, mPassword and verifyCode.
 */
package com.gw.baidu.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gw.baidu.push.R;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.db.UserDB;
import com.gw.baidu.push.util.CommUtil;
import com.gw.baidu.push.util.DialogUtil;
import com.gw.baidu.push.util.HttpRequest;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.gw.baidu.push.util.T;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Login extends Activity {
    /**
     * The system SMS-received broadcast action; onStart registers for it and onReceive checks it
     * before reading any message.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * These are the message codes mHandler's switch tests; a code with no case of its own, such as
     * MSG_CHECK_NET or XIAO_REGISTER, falls to default and is ignored.
     */
    public static final int MSG_CHECK_NET = 1;
    public static final int MSG_CHECK_VERSION = 2;
    public static final int MSG_LOGIN = 3;
    public static final int MSG_LOGIN_ERR = 4;
    public static final int MSG_VERCODE_ERR = 5;
    public static final int XIAO_REGISTER = 6;
    public static final int XIAO_LOGIN = 7;

    private LinearLayout layLeft, layRight;
    private TextView title;
    private CheckBox checkBox;
    private Button login, getCode, registor;
    private EditText userName, password, checkCode;
    private SharePreferenceUtil sPerferences;
    private boolean mRemember;
    /**
     * mName holds the phone number typed into userName at login time, while mPassword comes from
     * the R.string.password resource in initData, not from the screen.
     */
    private String mPassword, mName;
    Handler mHandler;

    /**
     * verifyCode is what the user typed into checkCode; VER_CODE is the last code read from an SMS
     * by SmsRecevier.
     */
    private String verifyCode, VER_CODE = "";

    private UserDB mUserDB;
    private PushApplication mApplication;
    ProgressDialog mProgress;
    /**
     * 除了短信拦截之后，用户输入验证码的最大时间300
     */
    private int varTime = 300, varTime2 = 10 * 1000;
    /**
     * MAX_TIME is the countdown length in ticks, and each tick waits DELAY milliseconds, so the
     * getCode button stays locked for about 300 seconds.
     */
    private static final int MAX_TIME = 300;
    private static final int DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // initData must run first because initView reads saved values through sPerferences.
        initData();
        initView();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOGIN:
                        // A new task is built on every login; while mAuthTask is non-null,
                        // attemptLogin returns at once, until onPostExecute or onCancelled clears
                        // it.
                        mAuthTask = new UserLoginTask();
                        mAuthTask.execute((Void) null);
                        break;

                    case MSG_LOGIN_ERR:
                        Toast.makeText(Login.this, "登陆失败，请重试", Toast.LENGTH_SHORT).show();
                        break;

                    // Sent from RequestValidCode's background thread when the request or its JSON
                    // fails; it stops the countdown and puts the button back.
                    case MSG_VERCODE_ERR:
                        Toast.makeText(Login.this, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
                        mHandler.removeCallbacks(runnable);
                        setOriginalBnYz();
                        break;
                    case XIAO_LOGIN:
                        // Second login stage, reached only after the server login succeeds; it
                        // reuses the same phone number and resource password, and both callbacks
                        // dismiss the progress dialog that UserLoginTask left open.
                        CMIMHelper.getCmAccountManager().doLogin(mName,mPassword,new CMChatListener.OnCMListener() {
                            @Override
                            public void onSuccess() {
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                                HttpRequest.isLogin=true;
                                // The first-login flag is cleared before MsgFragActivity opens
                                // with the user name, and finish removes this screen so Back does
                                // not return to it.
                                sPerferences.setIsFirstLogin(false);
                                Log.d("===is first login==","==login=="+sPerferences.getIsFirstLogin());
                                Intent intent = new Intent(Login.this, MsgFragActivity.class);
                                intent.putExtra("username", mName);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onFailed(String errorMessage) {
                                if (mProgress != null) {
                                    mProgress.dismiss();
                                }
                                Log.d("===is first login==","==login=="+sPerferences.getIsFirstLogin());
                                Toast.makeText(Login.this,errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initView() {

        title = (TextView) findViewById(R.id.ivTitleName);
        title.setText("登 录");
        layLeft = (LinearLayout) findViewById(R.id.layLeft);
        layRight = (LinearLayout) findViewById(R.id.layRight);
        layRight.setVisibility(View.INVISIBLE);
        layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        registor = (Button) findViewById(R.id.registor);

        // The remember flag and the user name shown here were saved by UserLoginTask.onPostExecute
        // after the last successful login.
        mRemember = sPerferences.getIsRem();
        checkBox = (CheckBox) findViewById(R.id.check);
        checkBox.setChecked(mRemember);
        mName = sPerferences.getUserName();
        if (mName != null) {
            Log.d("==========name==========", mName);
        }
        userName = (EditText) findViewById(R.id.username);
        userName.setText(mName);

        checkCode = (EditText) findViewById(R.id.checkCode);
        getCode = (Button) findViewById(R.id.getCode);
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 验证
                String phoneNo = userName.getText().toString().trim();
                // When the number passes, the countdown's first tick runs one second later, a
                // progress dialog opens, the code request starts, and runnable2 closes the dialog
                // after ten seconds whether or not an SMS has come.
                if (verifyCodeValidate(phoneNo)) {
                    varTime = MAX_TIME;
                    mHandler.postDelayed(runnable, DELAY);
                    mProgress = DialogUtil.queryProgrees(Login.this);

                    new RequestValidCode().execute(phoneNo);

                    mHandler.postDelayed(runnable2, varTime2);
                }
            }
        });

        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

        registor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Login.this, RegistorActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true only for a non-empty string that isMobileNO accepts; each failure shows its own
     * toast and returns false.
     */
    private boolean verifyCodeValidate(String phoneno) {
        boolean flag = false;
        if (phoneno.equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (!isMobileNO(phoneno)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 以1数字开头
     *
     * @param phoneno
     */
    public boolean isMobileNO(String phoneno) {
        // Accepts exactly eleven characters: a 1, then one character from the class [3|4|5|8],
        // then nine digits; for example 13812345678 passes and 12812345678 fails at the second
        // character.
        Pattern p = Pattern.compile("^1[3|4|5|8][0-9]\\d{8}$");
        Matcher m = p.matcher(phoneno);
        return m.matches();
    }

    private void initData() {
        mPassword = this.getResources().getString(R.string.password);
        mApplication = PushApplication.getInstance();
        sPerferences = mApplication.getSpUtil();
        mUserDB = mApplication.getUserDB();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is registered on each start and unregistered in onStop, so codes are
        // picked up only while this screen is visible.
        myReceiver = new SmsRecevier();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        // This sets the receiver's place among the receivers of the ordered SMS broadcast, and
        // abortBroadcast in onReceive relies on that order.
        filter.setPriority(1000); // 优先级设置为1000
        registerReceiver(myReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    private long lastPressBack = 0;

    /**
     * Login UI 登陆参数获取
     */
    public void attemptLogin() {
        // A login task is already running, so a second tap is ignored.
        if (mAuthTask != null) {
            return;
        }
        // With no connection, a tip is shown and the fields are not checked at all.
        if (!CommUtil.isNetConnected(this)) {
            T.showLong(this, R.string.net_error_tip);
            return;
        }

        userName.setError(null);
        mName = userName.getText().toString();
        verifyCode = checkCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Both fields are checked; if both are empty, focus goes to checkCode because it is tested
        // last.
        if (TextUtils.isEmpty(mName)) {
            userName.setError(getString(R.string.error_field_required));
            focusView = userName;
            cancel = true;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            checkCode.setError(getString(R.string.error_field_required));
            focusView = checkCode;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            mHandler.sendEmptyMessage(MSG_LOGIN);
        }
    }

    /**
     * Each run shows the remaining seconds, locks the button, counts down and posts itself again.
     * With varTime at 300, the labels run from 300 down to 1, and the next run sees 0, restores
     * the button and closes any dialog, about 301 seconds after the tap.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (varTime > 0) {
                String time = "剩余" + varTime + "秒";
                getCode.setText(time);
                getCode.setClickable(false);
                varTime--;
                mHandler.postDelayed(this, DELAY);
                System.out.println("--------------" + varTime);
            } else {
                setOriginalBnYz();
                if (null != mProgress) mProgress.dismiss();
            }
        }
    };

    /**
     * Posted ten seconds after a code request, it closes the progress dialog and re-enables the
     * code field.
     */
    Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            if (null != mProgress)
                mProgress.dismiss();
            checkCode.setEnabled(true);
        }
    };

    /**
     * Login UI 参数回到初始值
     */
    public void setOriginalBnYz() {
        getCode.setText("获取验证码");
        getCode.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown and dialog callbacks are removed so they cannot touch this activity's
        // views after it is destroyed.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(runnable2);
    }

    /**
     * 发送手机号到服务器端获取验证码
     */
    private class RequestValidCode extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... phone) {

            // If an exception happens, mes stays empty and onPostExecute does nothing, because
            // MSG_VERCODE_ERR has already handled the failure.
            String mes = "";

            String phoneNo = phone[0];

            // The phone number goes to the server as a query parameter of a GET request.
            String url = "http://" + HttpRequest.SERVER_HOST + "/shlf.mobile/action/client/mobileUser/sendVerifyCode?phoneNo=" + phoneNo;

            try {
                JSONObject json = new JSONObject(HttpRequest.getRequest(url));
                String result = json.getString("result");
                // Here the result must be exactly "ok", with the same case; the login task
                // compares it ignoring case.
                if ("ok".equals(result)) {
                    mes = "ok";
                } else {
                    mes = "error";
                    Log.i("==获取验证码==", "获取验证码失败");
                }
            } catch (Exception e) {
                Message message = new Message();
                message.what = MSG_VERCODE_ERR;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
            return mes;
        }

        @Override
        protected void onPostExecute(String result) {

            if ("ok".equals(result)) {
                Log.i("==Login===", "===验证码已发送===");
            } else if ("error".equals(result)) {
                Toast.makeText(Login.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
                Log.i("==get===", "===验证码获取失败===");
                mHandler.removeCallbacks(runnable);
                setOriginalBnYz();
            }
        }

    }

    /**
     * 登录到远端服务器
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the shared mProgress field so that later steps, including the
            // XIAO_LOGIN callbacks, can dismiss it.
            mProgress = DialogUtil.queryProgrees(Login.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            String mes = "";
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phoneNo", mName);
                map.put("password", mPassword);
                map.put("verifyCode", verifyCode);
                String url = "http://" + HttpRequest.SERVER_HOST + ":80/shlf.mobile/action/client/mobileUser/login";
                String res = HttpRequest.postRequest(url, map);
                Log.d("===res=VVVV===", "========" + res);
                JSONObject jsonObj = new JSONObject(res);
                String result = jsonObj.getString("result");
                // On success the server's message field holds the nickname, which is saved to
                // preferences.
                if ("ok".equalsIgnoreCase(result)) {
                    mes = "ok";
                    String nick = jsonObj.getString("message");
                    sPerferences.setNick(nick);
                } else {
                    // On a rejected login the server's message is returned for onPostExecute to
                    // show, and the generic failure toast is also posted.
                    mes = jsonObj.getString("message");
                    Log.d("===res=1===", mes);
                    mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
                }
            } catch (Exception e) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                // When the failure comes before mes is set, mes is empty, so onPostExecute shows
                // the empty-result toast next to the generic failure toast.
                Log.d("===res=2===", mes);
                mHandler.sendEmptyMessage(MSG_LOGIN_ERR);

                e.printStackTrace();
            }
            return mes;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first so the user can try again whatever the outcome.
            mAuthTask = null;
            if ("ok".equalsIgnoreCase(result)) {
                sPerferences.setIsRem(checkBox.isChecked());
                sPerferences.setUserName(mName);
                // The progress dialog stays open on purpose here; the XIAO_LOGIN callbacks close
                // it when the second stage ends.
                mHandler.sendEmptyMessage(XIAO_LOGIN);
                mHandler.removeCallbacks(runnable);
            } else {
                if (!"".equals(result)) {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    Toast.makeText(Login.this, result, Toast.LENGTH_SHORT).show();
                } else {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    Toast.makeText(Login.this, "返回结果为空", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the login guard so a new attempt can start.
            mAuthTask = null;
            mProgress.dismiss();
        }

    }

    /**
     * The running login task, or null when none is running; attemptLogin reads it and the task
     * resets it.
     */
    private UserLoginTask mAuthTask = null;
    SmsRecevier myReceiver;

    /**
     * 监听短信验证码功能
     *
     */
    public class SmsRecevier extends BroadcastReceiver {

        public SmsRecevier() {
            Log.v("TAG", "SmsRecevier create");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the SMS-received action is handled; any other intent is ignored.
            if (intent.getAction().equals(ACTION)) {
                Log.v("TAG", "SmsRecevier onReceive");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The "pdus" extra holds one raw byte array per SMS segment, and each is
                    // turned into an SmsMessage before its body is read.
                    Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                    if (pdus == null || pdus.length == 0) {
                        return;
                    }
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        byte[] pdu = (byte[]) pdus[i];
                        messages[i] = SmsMessage.createFromPdu(pdu);
                    }
                    for (SmsMessage message : messages) {
                        String content = message.getMessageBody();
                        String sender = message.getOriginatingAddress();
                        // Only messages from this one sender are used; all other messages are
                        // passed over without change.
                        if (sender.equals("10658203")) {
                            // 验证码为短信末尾字符之前的6位
                            String verifyCode = content.substring(content.length() - 7, content.length() - 1);
                            // For example, a body ending in "123456." gives "123456", which is
                            // stored and written into checkCode so the user only has to tap login.
                            VER_CODE = verifyCode;
                            checkCode.setText(VER_CODE);
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            // Stops the ordered SMS broadcast here, so lower-priority receivers do
                            // not get this code message.
                            abortBroadcast();
                            Toast.makeText(context, "获取验证码成功", Toast.LENGTH_SHORT).show();
                            Log.e("TAG", "此号码为" + sender + "号码");
                        }
                    }
                }
            }
        }
    }

}
