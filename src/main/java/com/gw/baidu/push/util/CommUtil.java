/*
 * Reports whether the device has an active network that is also connected, using the system
 * connectivity service.
 */
package com.gw.baidu.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommUtil {

	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo returns null, and that case counts
		// as not connected.
		return info != null && info.isConnected();
	}
}
