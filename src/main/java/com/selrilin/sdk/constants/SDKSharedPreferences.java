/*
 * Stores a single integer, the port, in the SDK's private SharedPreferences file. It reaches that
 * file through the application context of CMIMHelper's account manager, which must therefore be
 * set up before any call.
 */
package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrilin.sdk.manager.CMIMHelper;

/**
 * SDK的本地配置，目前只缓存适配服务返回的XMPP端口
 */
public class SDKSharedPreferences {
    private static final String NAME = "cmchat_sdk";
    private static final String KEY_PORT = "port";

    private static SharedPreferences getPreferences() {
        return CMIMHelper.getCmAccountManager().getApplicationContext()
                .getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getPort(int defValue) {
        // Returns defValue when no port is stored, for example after deletePort.
        return getPreferences().getInt(KEY_PORT, defValue);
    }

    public static void putPort(int port) {
        // commit writes synchronously, so the value is persisted when the call returns.
        getPreferences().edit().putInt(KEY_PORT, port).commit();
    }

    public static void deletePort() {
        getPreferences().edit().remove(KEY_PORT).commit();
    }
}
