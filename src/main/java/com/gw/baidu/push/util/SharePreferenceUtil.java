/*
 * Reads and writes login settings in a private SharedPreferences file whose name the caller gives:
 * user name, first-login flag, remember-user flag and nickname. Each setter commits synchronously,
 * so the value is on disk when the call returns.
 */
package com.gw.baidu.push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录信息的SharedPreferences
 */
public class SharePreferenceUtil {
	private SharedPreferences sp;

	public SharePreferenceUtil(Context context, String file) {
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	// 用户名（手机号）
	public String getUserName() {
		// Returns an empty string, not null, when no user name has been saved.
		return sp.getString("userName", "");
	}

	public void setUserName(String userName) {
		sp.edit().putString("userName", userName).commit();
	}

	// 是否第一次登录
	public boolean getIsFirstLogin() {
		// Defaults to true, so a preferences file without this key counts as a first login.
		return sp.getBoolean("isFirstLogin", true);
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		sp.edit().putBoolean("isFirstLogin", isFirstLogin).commit();
	}

	// 是否记住用户名
	public boolean getIsRem() {
		// Defaults to false, so the user name is not remembered until setIsRem(true) has been
		// called.
		return sp.getBoolean("isRem", false);
	}

	public void setIsRem(boolean isRem) {
		sp.edit().putBoolean("isRem", isRem).commit();
	}

	// 昵称
	public String getNick() {
		return sp.getString("nick", "");
	}

	public void setNick(String nick) {
		sp.edit().putString("nick", nick).commit();
	}
}
