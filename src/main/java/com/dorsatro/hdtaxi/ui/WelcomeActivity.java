/*
 * Runs the startup screen. It starts push, removes an old update package, asks the server for the
 * newest version on a worker thread, then routes to the update dialog, the guide, the login screen
 * or an automatic login. Version results go through BroadcastHandler, which either shows the
 * update dialog or posts the run task after a delay. run compares the stored and current version
 * codes and checks the stored username to choose the next screen, then saves the version and the
 * initialized flag. Auto-login runs on another thread and reports to mHandler, which starts the
 * upload service and opens the main screen, or falls back to the login screen.
 */
package com.dorsatro.hdtaxi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.util.AfterLoginServiceUtil;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.dorsatro.hdtaxi.util.VersionUpdateUtil;

import java.io.File;

/**
 * 启动界面Activity。
 */
public class WelcomeActivity extends Activity {
	private Context mContext;
	/**
	 * 版本更新公共类
	 */
	VersionUpdateUtil versionUpdateUtil;
	/**
	 * Download address of a newer version, set in ifNewVersion before message 3; the update button
	 * passes it to UpdateVersion.
	 */
	private String url;
	/**
	 * result comes from the version check and is read by ifNewVersion on the main thread;
	 * resultLogin comes from the auto-login request.
	 */
	private Result result, resultLogin;
	private Handler mHandler;
	@SuppressWarnings("unused")
	private static final String ACTIVITY_TAG = "WelcomeActivity";

	/**
	 * Read once when the activity is constructed. An empty string means no stored account, so run
	 * does not attempt auto-login.
	 */
	private String phoneNO = BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME, "");
	/**
	 * Set by getVersionUrl on the worker thread before the request; it stays 0 until then.
	 */
	private int currentV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_welcome);
		super.onCreate(savedInstanceState);
		mContext = this;
		init();
		versionUpdateUtil = new VersionUpdateUtil(this);
		isDeleteApk();
		// 检测服务端是否需要更新
		CheckVersion();
		// mHandler is created after the version thread has started, but only the login thread uses
		// it. That thread is started from run on the main thread, after onCreate has returned.
		setHandler();
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 成功，上报数据至server
					// Login succeeded and BaseApplication.user is already set.
					goVehicleLogLatService();
					break;
				case 1:// 提示错误信息
					if (null != msg.obj && !"".equals((String) msg.obj)) {
						Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, getString(R.string.service_data_formal), Toast.LENGTH_LONG).show();
					}
					// Auto-login could not be done, so the user falls back to manual login.
					goLoginActivity();
					break;
				case 2:// 提示登录失败信息
					Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_LONG).show();
					goLoginActivity();
					break;
				case 3:// 进入首页
					goMainView();
					break;
				default:
					Log.i(Constant.TAG, "Unhandled msg - " + msg.what);
				}
			}
		};
	}

	/**
	 * 前往登录界面
	 */
	private void goLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		CommonUtils.startActivity((Activity) mContext, intent);
		finish();
	}

	/**
	 * 前往引导界面
	 */
	private void goGuideActivity() {
		Intent intent = new Intent();
		intent.setClass(this, GuideActivity.class);
		CommonUtils.startActivity((Activity) mContext, intent);
		finish();
	}

	/**
	 * 统计分析
	 */
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * 初始化推送
	 */
	private void init() {
		JPushInterface.init(getApplicationContext());// 极光推送
	}

	// 获取服务端版本信息
	public void CheckVersion() {
		// Exceptions become message 1 on BroadcastHandler, which shows a toast and still continues
		// startup.
		new Thread() {
			public void run() {
				try {
					getVersionUrl();
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getString(R.string.network_anomalies);
					BroadcastHandler.sendMessage(msg);
					
					e.printStackTrace();
				}
			};
		}.start();
	}

	// 获取服务器APK的下载URL
	public void getVersionUrl() {
		currentV = versionUpdateUtil.getVerCode();
		String respond = HttpServerApi.getVersion(currentV);
		if (null != respond) {
			result = JSONUtil.fromJson(respond, Result.class);
			if (null != result) {
				// Code 0 sends message 0, so ifNewVersion reads the version data from result. A
				// non-zero code shows the server's own msg text through message 1.
				if (result.getCode() == 0) {
					BroadcastHandler.sendEmptyMessage(0);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result.getMsg();
					BroadcastHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getString(R.string.network_anomalies);
				BroadcastHandler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.network_anomalies);
			BroadcastHandler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler BroadcastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {// 版本查询函数
					ifNewVersion();
				}
					break;
				case 1: {// 弹出错误提示框
					if (null != msg.obj && !"".equals((String) msg.obj)) {
						Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, getString(R.string.service_data_formal), Toast.LENGTH_LONG).show();
					}
					// Without the version, startup goes on after 1 s as for an up-to-date app.
					new Handler().postDelayed(run, 1000);
				}
					break;
				case 3: {// 新版本
					Dialog dialog = new AlertDialog.Builder(mContext).setTitle("新版本更新").setMessage("有新的版本，是否更新")
							.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The activity finishes right after the update starts, so run
									// is never posted and no login happens.
									versionUpdateUtil.UpdateVersion(url);
									dialog.dismiss();
									finish();
								}
							}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									new Handler().postDelayed(run, 2000);
								}
							}).create();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning false leaves the back key unconsumed; the dialog is
							// dismissed and startup continues after 2 s, as with the negative
							// button.
							if (keyCode == KeyEvent.KEYCODE_BACK) {

								dialog.dismiss();
								new Handler().postDelayed(run, 2000);
							}
							return false;
						}
					});
					// A touch outside the dialog does not close it. A cancel from outside would
					// post no run, and startup would stall.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
					break;
				}
			}
		};

	public void ifNewVersion() {
		// Missing version data falls through to the else branch and startup continues after 1 s.
		VersionUpdateUtil.VersionInfo versionInfo = result.getData(VersionUpdateUtil.VersionInfo.class);
		if (versionInfo != null) {

			// Example: server version 6 with currentV 5 shows the dialog; 5 or lower posts run
			// after 1 s.
			if (versionInfo.getVersion() > currentV) {

				versionUpdateUtil.initVersion(versionInfo);
				url = versionInfo.getUrl();
				Message msg = BroadcastHandler.obtainMessage();
				msg.what = 3;
				BroadcastHandler.sendMessage(msg);
			} else {
				new Handler().postDelayed(run, 1000);
			}

		} else {
			// A reply without version data: startup continues after 1 s as well.
			new Handler().postDelayed(run, 1000);
		}
	}

	Runnable run = new Runnable() {
		boolean hasPreferences = BaseApplication.mSpf.getBoolean(Constant.UserInfo.INITIALIZED, false);
		// Both initializers run when the activity is constructed, while currentV is still 0. If no
		// before_version is stored, the default is 0.
		int beforeVersion = BaseApplication.mSpf.getInt("before_version", currentV);

		@Override
		public void run() {
			// Example: a fresh install (beforeVersion 0) or an upgrade from stored 4 to currentV 5
			// shows the guide. When the stored version equals currentV, the login path below runs.
			if (beforeVersion < currentV) {
				goGuideActivity();
			} else {
				// A stored username starts auto-login. Otherwise an initialized flag opens the
				// login screen, and a missing flag means a first launch, which opens the guide.
				if (!"".equals(phoneNO)) {
					getLogin(phoneNO);
				} else {
					if (hasPreferences) {
						goLoginActivity();
					} else {
						// 首次启动
						goGuideActivity();
					}
				}
			}
			// 保存本地版本号
			SharedPreferences.Editor editor = BaseApplication.mSpf.edit();
			// Written on every branch, after the screen is chosen, so the next launch with the
			// same version takes the login path.
			editor.putBoolean(Constant.UserInfo.INITIALIZED, true);
			editor.putInt("before_version", currentV);
			editor.commit();
		}
	};

	/**
	 * 开启定位上报服务
	 */
	private void getAfterLoginService() {
		// A running service is stopped first, then a new one is started with this login's user id
		// and auth.
		if (AfterLoginServiceUtil.isServiceRunning(mContext)) {
			AfterLoginServiceUtil.exitService(mContext);
		}
		Intent intent = new Intent(mContext, AfterLoginService.class);
		Bundle mbundle = new Bundle();
		// Reads the user that getLoginServer stored before it sent message 0.
		mbundle.putInt("userId", BaseApplication.user.getUid());
		mbundle.putString("auth", BaseApplication.user.getAuth());
		intent.putExtras(mbundle);
		startService(intent);
	}

	/**
	 * 进入主菜单
	 */
	private void goMainView() {
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, MainViewPagerActivity.class);
		// The main screen becomes the root of a new task, so Back from it does not return to the
		// startup screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void getLogin(final String userName) {// 账号
		// Exceptions become message 1, which shows a toast and opens the login screen.
		new Thread() {
			public void run() {
				try {
					getLoginServer(userName);

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getString(R.string.network_anomalies);
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	private void getLoginServer(String userName) {
		String respond = HttpServerApi.getLogin(userName);
		if (null != respond) {
			resultLogin = JSONUtil.fromJson(respond, Result.class);
			if (null != resultLogin) {
				// On success, messages 0 and then 3 start the upload service and open the main
				// screen. A null or unparsable response shows a toast and opens the login screen.
				if (resultLogin.getCode() == 0) {
					// The user is stored before message 0 so that getAfterLoginService can read
					// its id and auth.
					BaseApplication.setUser(resultLogin.getData(User.class));
					mHandler.sendEmptyMessage(0);
				} else {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getString(R.string.network_anomalies);
				mHandler.sendMessage(msg);
			}

		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.network_anomalies);
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * 开启定位订单上报服务，进入首页
	 */
	public void goVehicleLogLatService() {
		// 上传轨迹数据
		getAfterLoginService();
		// 进入首页
		Message msg = new Message();
		msg.what = 3;
		// Queued after the service starts, so the main screen opens on a later pass of the
		// handler.
		mHandler.sendMessage(msg);
	}

	private void isDeleteApk() {
		// This removes a previously downloaded update package at a fixed path in the app's own
		// files, where VersionService saves it. The delete result is ignored.
		if (isAppInstalled("com.dorsatro.hdtaxi")) {
			String downloadPath = getFilesDir().getAbsolutePath() + "/hdtaxi_download/hdtaxi.apk";
			File f = new File(downloadPath);
			if (f.exists()) {
				f.delete();
			}
		}

	}

	/**
	 * Returns true when the package manager finds the package, and false on NameNotFoundException.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
