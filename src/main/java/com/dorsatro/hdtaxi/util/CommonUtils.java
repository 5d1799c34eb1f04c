/*
 * Static helpers and shared state: server URLs read from preferences with local defaults, activity
 * start and finish with one slide animation, a single loading dialog, and the handler that
 * receives pushed call results. The map screen registers that handler with bindCallCarMapData;
 * until then, sendCallCarMapData drops results.
 */
package com.dorsatro.hdtaxi.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.model.CallCarAll;
import com.dorsatro.hdtaxi.model.TaxiInfo;

import java.util.ArrayList;

public class CommonUtils {
	/** 周边出租车列表 */
	public static ArrayList<TaxiInfo> vdList = new ArrayList<TaxiInfo>();
	/** 乘客上车地址 */
	public static String passengerAdress = "";

	private static Handler callCarHandler;
	/**
	 * Only one dialog is tracked; showing a new one dismisses the previous one.
	 */
	private static Dialog loadingDialog;

	/** 服务端地址，可在设置中修改 */
	public static String getBaseUrl() {
		// Fails before BaseApplication.onCreate, because mSpf is still null then.
		return BaseApplication.mSpf.getString(Constant.Setting.SERVER_URL, "http://127.0.0.1:8080/");
	}

	/** 短信网关地址，可在设置中修改 */
	public static String getSmsUrl() {
		return BaseApplication.mSpf.getString(Constant.Setting.SMS_URL, "http://127.0.0.1:8080");
	}

	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
		// Start, start-for-result and finish all use the same enter and exit animations.
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/** 在主线程显示加载框 */
	public static void showLoadingDialog(Context context, String msg) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Must run on the main thread, since it creates and shows a Dialog.
		loadingDialog = new Dialog(context, R.style.ChooseDialog);
		loadingDialog.setContentView(R.layout.view_tips_loading);
		((TextView) loadingDialog.findViewById(R.id.tips_loading_msg)).setText(msg);
		loadingDialog.show();
	}

	/** 可在任意线程调用，关闭在主线程完成 */
	public static void dismissLoadingDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Cleared even when the dialog was not showing, so the next show starts fresh.
				loadingDialog = null;
			}
		});
	}

	/** 地图界面绑定召车结果的处理器 */
	public static void bindCallCarMapData(Handler handler) {
		callCarHandler = handler;
	}

	/** 推送的召车结果交给地图界面（消息 1003） */
	public static void sendCallCarMapData(CallCarAll callCar) {
		if (callCarHandler != null) {
			// Message what 1003 carries the CallCarAll as obj; the bound handler has to switch on
			// that value.
			callCarHandler.obtainMessage(1003, callCar).sendToTarget();
		}
	}
}
