/*
 * Answers connectivity questions from the active network that ConnectivityManager reports; both
 * public checks return false when there is no service or no active network.
 */
package com.selrilin.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 是否通过移动cmwap接入点上网（需走10.0.0.172代理）
     */
    public static boolean isCmwap(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a mobile connection whose extra info names the cmwap access point, in any letter
        // case, counts.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && "cmwap".equalsIgnoreCase(info.getExtraInfo());
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
