/*
 * Base for HTTP requests run as AsyncTasks: a subclass builds mHttpRequest and calls
 * execute(boolean), which checks connectivity, configures the client, sends the request and hands
 * a 200 entity to the abstract onHandleResponse. A 401 is retried once with an Authorization
 * header derived from the server's nonce and the stored login credentials. mResponseCode holds the
 * HTTP status, or a small local code when no network is present or an exception occurs, and is -1
 * until a request runs.
 */
package com.selrilin.sdk.utils;

import android.content.Intent;
import android.os.AsyncTask;

import com.selrilin.sdk.manager.CMIMHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * HTTP基本功能实现类
 */
public abstract class HttpBaseTask extends AsyncTask<String, Integer[], String> {

    protected static final String TAG = "HttpBaseTask";
    private static final MyLogger sLogger = MyLogger.getLogger(TAG);

    protected String mTaskName;
    protected int mResponseCode;

    public void setTaskName(String taskName) {
        mTaskName = taskName;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    protected HttpUriRequest mHttpRequest;
    protected HttpResponse mHttpResponse;
    protected HttpClient mHttpClient;

    /**
     * Filled only from the Set-Cookie header of a retried request that succeeds after a 401.
     */
    protected String mSessionCookie;

    protected HttpBaseTask() {
        mResponseCode = -1;
    }

    /**
     * Runs on every execute so proxy settings follow the current network: cmwap sets a fixed proxy
     * on port 80, any other network resets the proxy parameter to null, and expect-continue is
     * turned off in both cases.
     */
    protected void initHttpClient() {
        mHttpClient = HotPotHttpClient.getHttpClient();
        if (NetworkUtil.isCmwap(CMIMHelper.getCmAccountManager().getApplicationContext())) {
            HttpParams params = mHttpClient.getParams();
            HttpHost proxy = new HttpHost("10.0.0.172", 80);
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        } else {
            HttpParams params = mHttpClient.getParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        }
    }

    /**
     * Returns the subclass result only for 200 or a successful 401 retry; any other status returns
     * null with that status kept, e.g. a 404 gives null and mResponseCode 404.
     */
    protected String execute(boolean isGetMethod) {
        if (!NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager().getApplicationContext())) {
            // Local code 7 means no connectivity; nothing is sent and the client is not
            // configured.
            mResponseCode = 7;
            return null;
        }
        initHttpClient();
        // The flag only labels log lines; the HTTP method is whatever mHttpRequest already is.
        if (isGetMethod) {
            mLogHttpMethod = "<GET>";
        } else {
            mLogHttpMethod = "<POST>";
        }
        try {
            mHttpResponse = mHttpClient.execute(mHttpRequest);
            mResponseCode = mHttpResponse.getStatusLine().getStatusCode();
            sLogger.d("HttpTask" + mLogHttpMethod + ": " + mTaskName + " get respond code: " + mResponseCode);
            if (mResponseCode == 200) {
                HttpEntity rspe = mHttpResponse.getEntity();
                return onHandleResponse(rspe);
            } else if (mResponseCode == 401) {
                return handle401Unauthorized();
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            mResponseCode = 1;
        } catch (ParseException e1) {
            e1.printStackTrace();
            mResponseCode = 3;
        } catch (ConnectTimeoutException e1) {
            e1.printStackTrace();
            mResponseCode = 4;
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            mResponseCode = 5;
        } catch (IOException e1) {
            e1.printStackTrace();
            mResponseCode = 2;
        } catch (NullPointerException e) {
            e.printStackTrace();
            mResponseCode = 2;
            sLogger.d("If you see this log, means your httpclient version is below than 4.1");
        } catch (Exception e) {
            mResponseCode = 1;
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 401处理：根据服务器返回的nonce计算认证信息后重新请求
     */
    protected String handle401Unauthorized() throws ClientProtocolException, IOException {
        String rsp = null;
        // A missing header leaves mResponseCode at 401 and returns null.
        Header authHeader = mHttpResponse.getLastHeader("WWW-Authenticate");
        if (authHeader != null) {
            String nonce = authHeader.getValue();
            sLogger.d("Verify Task get 401, nonce is :" + nonce);
            String userName = CMChatGlobalStorage.getInstance().getLoginUserName();
            String password = CMChatGlobalStorage.getInstance().getLoginPassWord();
            // The response value is base64(md5(nonce + userName + base64(md5(password)))), with
            // newlines removed from the base64 output so the header stays on one line.
            String toMd5 = (nonce + userName
                    + CommonUtils.base64Encode(CommonUtils.md5Digest32(password).getBytes()))
                    .replace("\n", "");
            String digest = CommonUtils.base64Encode(CommonUtils.md5Digest32(toMd5).getBytes()).replace("\n", "");
            mHttpRequest.addHeader("Authorization", "user=\"" + userName
                    + "\",response=\"" + digest + "\"");

            // The same request object is sent once more; exceptions from this retry propagate to
            // execute, which turns them into local codes.
            HttpResponse rspAgain = mHttpClient.execute(mHttpRequest);
            mResponseCode = rspAgain.getStatusLine().getStatusCode();
            if (mResponseCode == 200) {
                HttpEntity rspe = rspAgain.getEntity();
                Header cookieHeader = rspAgain.getLastHeader("Set-Cookie");
                if (cookieHeader != null) {
                    mSessionCookie = cookieHeader.getValue();
                }
                rsp = onHandleResponse(rspe);
            } else if (mResponseCode == 401) {
                // A second 401 broadcasts BROADCAST_XMPP_OFFLINE and returns null.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(CMChatConstant.Broadcast.BROADCAST_XMPP_OFFLINE);
                CMIMHelper.getCmAccountManager().getApplicationContext().sendBroadcast(broadcastIntent);
            }
        } else {
            sLogger.d("Recv 401, but without WWW-Anthenticate header");
            rsp = null;
        }
        return rsp;
    }

    /**
     * Called only for a 200 response; its return value becomes the result of execute.
     */
    protected abstract String onHandleResponse(HttpEntity rspe);

    /**
     * Set in execute and read only when building debug log lines.
     */
    private String mLogHttpMethod;
}
