/*
 * Wraps android.util.Log with a fixed tag per instance; each of the five levels checks
 * CMChatConfig.APPConfig.LOG_OUT before writing. getLogger returns a new instance on every call
 * rather than caching one per tag.
 */
package com.selrilin.sdk.utils;

import android.util.Log;

import com.selrilin.sdk.CMChatConfig;

/**
 * 按TAG输出日志，CMChatConfig.APPConfig.LOG_OUT 为 false 时不输出
 */
public class MyLogger {
    private String tag;

    private MyLogger(String tag) {
        this.tag = tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void v(String msg) {
        if (CMChatConfig.APPConfig.LOG_OUT) Log.v(tag, msg);
    }

    public void d(String msg) {
        if (CMChatConfig.APPConfig.LOG_OUT) Log.d(tag, msg);
    }

    public void i(String msg) {
        if (CMChatConfig.APPConfig.LOG_OUT) Log.i(tag, msg);
    }

    public void w(String msg) {
        if (CMChatConfig.APPConfig.LOG_OUT) Log.w(tag, msg);
    }

    public void e(String msg) {
        if (CMChatConfig.APPConfig.LOG_OUT) Log.e(tag, msg);
    }
}
