/*
 * Reads the installed versionCode and starts VersionService to download an update. Two static
 * fields, which the service reads, carry progress and the requested operation.
 */
package com.dorsatro.hdtaxi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dorsatro.hdtaxi.server.VersionService;

/**
 * 版本更新公共类
 */
public class VersionUpdateUtil {
	/** 下载进度百分比，VersionService 读取 */
	public static int loading_process = 0;
	/** 0：开始下载 1：暂停下载 2：停止下载 */
	public static int opCode = 0;

	private Context context;
	private VersionInfo versionInfo;

	public VersionUpdateUtil(Context context) {
		this.context = context;
	}

	/** 已安装的 versionCode，读取失败时为 -1 */
	public int getVerCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public void initVersion(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	/** 启动下载服务 */
	public void UpdateVersion(String url) {
		// Both shared fields are reset before the service starts, so a download begins at 0
		// percent in the start state.
		loading_process = 0;
		opCode = 0;
		Intent intent = new Intent(context, VersionService.class);
		// The URL is passed under the downloadUrl key.
		intent.putExtra("downloadUrl", url);
		context.startService(intent);
	}

	/** 服务端版本信息 */
	public static class VersionInfo {
		private int version;
		private String url;

		public int getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}
	}
}
