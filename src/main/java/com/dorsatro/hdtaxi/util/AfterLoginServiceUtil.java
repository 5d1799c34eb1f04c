/*
 * Checks whether AfterLoginService is running by scanning the running services for its class name,
 * and stops it through stopService.
 */
package com.dorsatro.hdtaxi.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.dorsatro.hdtaxi.server.AfterLoginService;

/**
 * 登录后服务的状态查询与停止
 */
public class AfterLoginServiceUtil {

	public static boolean isServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services, so no size limit cuts the search short.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (AfterLoginService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void exitService(Context context) {
		context.stopService(new Intent(context, AfterLoginService.class));
	}
}
