/*
 * Static page whose content comes entirely from its layout; the two back controls finish it with
 * the shared slide transition.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.util.CommonUtils;

/**
 * 下载页：安卓与iOS客户端的下载二维码（内容全在布局中）
 */
public class DownLoadActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// rl_back and ib_back share one case, so either control closes the page.
		case R.id.rl_back:// 返回
		case R.id.ib_back:
			CommonUtils.finishActivity(this);
			break;
		default:
			break;
		}
	}
}
