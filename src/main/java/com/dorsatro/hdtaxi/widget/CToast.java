/*
 * Keeps a toast on screen for a chosen number of milliseconds by showing a long toast again on the
 * main thread until a deadline passes, then cancelling it. Each show call sets its own deadline
 * and its own chain of posts.
 */
package com.dorsatro.hdtaxi.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * 可指定显示时长的Toast：每3秒重新show一次，到时取消
 */
public class CToast {
	private static final long REPEAT = 3000;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Toast mToast;
	private final int mMillis;

	private CToast(Context context, CharSequence text, int millis) {
		mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		mMillis = millis;
	}

	public static CToast makeText(Context context, CharSequence text, int millis) {
		return new CToast(context, text, millis);
	}

	public void show() {
		// Uptime is used, so changes to the wall clock don't stretch or shorten the display.
		final long end = SystemClock.uptimeMillis() + mMillis;
		Runnable repeat = new Runnable() {
			@Override
			public void run() {
				long left = end - SystemClock.uptimeMillis();
				// A duration of zero or less cancels on the first run without ever showing.
				if (left <= 0) {
					mToast.cancel();
					return;
				}
				mToast.show();
				// The wait is capped at what is left; for 7000 ms the toast is shown at 0, 3000
				// and 6000 ms and cancelled at 7000 ms.
				mHandler.postDelayed(this, Math.min(REPEAT, left));
			}
		};
		// 主线程上立即显示，其它线程转到主线程
		if (Looper.myLooper() == Looper.getMainLooper()) {
			repeat.run();
		} else {
			mHandler.post(repeat);
		}
	}
}
