/*
 * Countdown that reports to a Handler. Each tick sends MSG_TICK with the remaining whole seconds
 * plus the seconds suffix; the end sends MSG_FINISH with the call button text.
 */
package com.dorsatro.hdtaxi.util;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

/**
 * 指定召车按钮的倒计时：每秒发101（剩余秒数），结束发102（按钮原文字）
 */
public class CallOneTimer extends CountDownTimer {
	public static final int MSG_TICK = 101;
	public static final int MSG_FINISH = 102;
	/** taxi_activity_detail中bt_call的文字 */
	public static final String CALL_TEXT = "立即叫车";
	private Handler mHandler;

	public CallOneTimer(long millisInFuture, long countDownInterval, Handler handler) {
		super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		mHandler = handler;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 59999 ms left shows as 59.
		send(MSG_TICK, millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {// 计时完毕时触发
		send(MSG_FINISH, CALL_TEXT);
	}

	private void send(int what, String text) {
		// With a null handler, the timer runs but sends nothing.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(what, text);
			mHandler.sendMessage(msg);
		}
	}
}
