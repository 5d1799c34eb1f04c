/*
 * Side menu laid over an activity's decor view. attachToActivity supplies the content area; until
 * it runs, openMenu only shows the menu. Opening scales the content around its right-edge midpoint
 * by scaleValue and brings the menu to the front; closing restores scale 1 and hides the menu. A
 * press outside the menu's scroll area closes the menu.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorsatro.hdtaxi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的侧滑菜单：盖在Activity的decorView之上，打开时缩放内容区
 */
public class LeftMenu extends FrameLayout {
	private ImageView iv_background;
	private ScrollView sv_left_menu;
	private LinearLayout layout_left_menu;
	private View contentView;// Activity的内容区
	/**
	 * Applied to both axes; 0.5 halves the content's width and height.
	 */
	private float scaleValue = 0.5f;
	private boolean opened = false;
	private List<View> ignoredViews = new ArrayList<View>();

	public LeftMenu(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.leftmenu, this);
		iv_background = (ImageView) findViewById(R.id.iv_background);
		sv_left_menu = (ScrollView) findViewById(R.id.sv_left_menu);
		layout_left_menu = (LinearLayout) findViewById(R.id.layout_left_menu);
		// Hidden until openMenu, so at first it receives no touches.
		setVisibility(View.GONE);
	}

	public void setBackground(int resId) {
		iv_background.setImageResource(resId);
	}

	public void attachToActivity(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		contentView = activity.findViewById(android.R.id.content);
		decorView.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public void addIgnoredView(View v) {
		ignoredViews.add(v);
	}

	public void addMenuItem(LeftMenuItem item, int direction) {
		layout_left_menu.addView(item);
	}

	public void openMenu(int direction) {
		if (contentView != null) {
			// The pivot is the right edge at vertical centre. With 0.5, a 1080-pixel-wide view
			// shrinks to span x 540 to 1080, uncovering the left 540 pixels for the menu.
			contentView.setPivotX(contentView.getWidth());
			contentView.setPivotY(contentView.getHeight() / 2f);
			contentView.setScaleX(scaleValue);
			contentView.setScaleY(scaleValue);
		}
		setVisibility(View.VISIBLE);
		bringToFront();
		opened = true;
	}

	public void closeMenu() {
		if (contentView != null) {
			contentView.setScaleX(1f);
			contentView.setScaleY(1f);
		}
		setVisibility(View.GONE);
		opened = false;
	}

	/**
	 * 菜单打开时，在菜单栏以外按下即关闭菜单；落在忽略的控件上时，该控件照常收到这次触摸
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (opened && ev.getAction() == MotionEvent.ACTION_DOWN && !inView(sv_left_menu, ev)) {
			closeMenu();
			// Returning false lets a press on an ignored view reach the views below; a press
			// anywhere else is consumed.
			return !inIgnoredView(ev);
		}
		// Other events are consumed, so nothing underneath reacts while the menu is shown.
		return true;
	}

	private boolean inIgnoredView(MotionEvent ev) {
		for (View v : ignoredViews) {
			if (v.isShown() && inView(v, ev)) {
				return true;
			}
		}
		return false;
	}

	private boolean inView(View v, MotionEvent ev) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		// Compares raw screen coordinates with the global visible rectangle, so the test works
		// whatever parent the view sits in.
		return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
	}
}
