/*
 * Shows a long Toast whose text comes from a string resource id.
 */
package com.gw.baidu.push.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具
 */
public class T {

	public static void showLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
