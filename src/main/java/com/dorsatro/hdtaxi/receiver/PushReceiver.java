/*
 * Handles custom push messages. The message text is parsed as CallCarAll and, when parsing yields
 * an object, passed to CommonUtils.sendCallCarMapData; intents with other actions are ignored.
 */
package com.dorsatro.hdtaxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.dorsatro.hdtaxi.model.CallCarAll;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;

/**
 * 接收推送的自定义消息：召车结果（CallCarAll 的 json）交给地图界面
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// JSONUtil.fromJson returns null for malformed text, and the check below drops that
			// case.
			CallCarAll callCar = JSONUtil.fromJson(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE), CallCarAll.class);
			if (callCar != null) {
				CommonUtils.sendCallCarMapData(callCar);
			}
		}
	}
}
