/*
 * Makes every RadioButton in a nested layout act as one group. Each child added to the group has
 * its subtree walked, and every RadioButton found gets one shared listener. When a button becomes
 * checked, the listener walks the whole group and unchecks every other RadioButton, then reports
 * the checked button's id. The mProtect flag is set around each such walk.
 */
package com.dorsatro.hdtaxi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 可嵌套布局的RadioGroup：所有后代RadioButton互斥
 */
public class MyRadioGroup extends LinearLayout {
	private boolean mProtect = false;// 互相取消选中时不重复回调
	private OnCheckedChangeListener mListener;
	private final CompoundButton.OnCheckedChangeListener mChildListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Uncheck events are ignored, as are the callbacks fired while other buttons
					// are being unchecked.
					if (mProtect || !isChecked) {
						return;
					}
					mProtect = true;
					uncheckOthers(MyRadioGroup.this, button);
					mProtect = false;
					if (mListener != null) {
						// The listener gets the view id of the checked button, so buttons need ids
						// to be told apart.
						mListener.onCheckedChanged(MyRadioGroup.this, button.getId());
					}
				}
			};

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Binding happens once, when a child is added, and covers that child's subtree as it is at
		// that moment.
		super.addView(child, index, params);
		bind(child);
	}

	// 给子树中的RadioButton挂上监听
	private void bind(View v) {
		if (v instanceof RadioButton) {
			RadioButton rb = (RadioButton) v;
			rb.setOnCheckedChangeListener(mChildListener);
			// A button that arrives already checked wins, and any button checked before it is
			// cleared.
			if (rb.isChecked()) {
				mProtect = true;
				uncheckOthers(this, rb);
				mProtect = false;
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				bind(g.getChildAt(i));
			}
		}
	}

	private void uncheckOthers(View v, View keep) {
		if (v instanceof RadioButton) {
			// The kept button is matched by identity, so only that exact instance stays checked.
			if (v != keep) {
				((RadioButton) v).setChecked(false);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				uncheckOthers(g.getChildAt(i), keep);
			}
		}
	}
}
