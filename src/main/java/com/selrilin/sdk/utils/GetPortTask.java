/*
 * Reads the XMPP port from the body of a finished HTTP GET, saves it to shared preferences, writes
 * it into the server config and passes it to the listener, falling back to 5222 when the request
 * or the parsing fails.
 */
package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;

public class GetPortTask extends HttpGetTask {

    private CMChatListener.OnPortListener mListener;

    public final static MyLogger sLogger = MyLogger.getLogger("GetPortTask");

    public GetPortTask(CMChatListener.OnPortListener listener) {
        super();
        mListener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        sLogger.w("获取端口，responseCode：" + getResponseCode() + "返回端口值：" + result);
        // Fallback used unless the code is 200 and the body parses, e.g. body "abc" throws
        // NumberFormatException and port stays 5222.
        int port = 5222;
        if (getResponseCode() == 200) {
            if (!TextUtils.isEmpty(result)) {
                try {
                    port = Integer.valueOf(result);
                    // Only a parsed port is persisted; the fallback is never stored.
                    SDKSharedPreferences.putPort(port);
                } catch (Exception e) {
                    e.printStackTrace();
                    sLogger.e("解析失败,返回默认的5222端口");
                }
            }
        }
        CMChatConfig.ServerConfig.XMPP_PORT = port;
        mListener.onResult(port);
    }
}
