/*
 * Menu row inflated from leftmenu_item with an icon and a title resource. It is made clickable so
 * it can take click listeners and show a pressed state.
 */
package com.dorsatro.hdtaxi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsatro.hdtaxi.R;

/**
 * 侧滑菜单的一项：图标 + 标题
 */
public class LeftMenuItem extends LinearLayout {

	public LeftMenuItem(Context context, int icon, int title) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.leftmenu_item, this);
		((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		setClickable(true);
	}
}
