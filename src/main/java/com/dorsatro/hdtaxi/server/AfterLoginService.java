/*
 * A started service that copies userId and auth from the start intent into static fields and runs
 * one UpdateTimer for as long as it lives.
 */
package com.dorsatro.hdtaxi.server;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AfterLoginService extends Service {
	public static int userId;
	public static String auth;
	private UpdateTimer timer;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// With a null intent nothing changes: the old timer and the old static values stay.
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			userId = bundle.getInt("userId");
			auth = bundle.getString("auth");
			// The old timer is stopped first, so that two schedules never poll at once.
			if (null != timer) {
				timer.stop();
			}
			timer = new UpdateTimer(AfterLoginService.this);
			timer.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// 未收到启动参数时定时器未创建
		if (null != timer) {
			timer.stop();
		}
		super.onDestroy();
	}

}
