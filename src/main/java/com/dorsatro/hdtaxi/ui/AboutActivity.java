/*
 * Shows the installed version name; either back control closes the screen with the shared slide
 * transition.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.util.CommonUtils;

/**
 * 关于：显示当前版本
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView version = (TextView) findViewById(R.id.version);
		// Shows empty text when the version name cannot be read.
		version.setText(BaseApplication.getAppVersionName(this));
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back row and the back button share one case, so both lead to the same finish.
		case R.id.rl_back:// 返回
		case R.id.ib_back:
			CommonUtils.finishActivity(this);
			break;
		default:
			break;
		}
	}
}
