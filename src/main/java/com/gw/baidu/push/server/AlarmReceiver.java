/*
 * Starts MsgService on every broadcast it receives, whatever the intent's action; startService on
 * a running service only delivers another start request.
 */
package com.gw.baidu.push.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到MsgService的定时广播，重新启动服务
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MsgService.class));
	}
}
