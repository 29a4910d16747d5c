/*
 * Shows progress dialogs with no title on the given context, and one of them uses a preset
 * querying message.
 */
package com.gw.baidu.push.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * 显示“正在查询”的进度框
	 */
	public static ProgressDialog queryProgrees(Context context) {
		return getProgress(context, "正在查询...");
	}

	public static ProgressDialog getProgress(Context context, String message) {
		// The dialog appears at once, so the caller must keep the returned instance in order to
		// dismiss it.
		return ProgressDialog.show(context, null, message);
	}
}
