package com.dorsatro.hdtaxi.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestBase {
	@Test
	public void probe() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("PROBE now=" + SystemClock.uptimeMillis() + " next=" + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
					+ " last=" + shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
			Thread.sleep(20);
		}
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) l.findViewById(R.id.et_username)).setText("13800000001");
		Button b = l.findViewById(R.id.but_validate);
		b.performClick();
		waitFor("sms", () -> server.lastSms("13800000001") != null);
		System.out.println("PROBE " + b.getText() + " sms " + server.lastSms("13800000001") + " toast " + ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			System.out.println("PROBE " + b.getText() + " " + b.isClickable());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		System.out.println("PROBE " + b.getText() + " " + b.isClickable());
	}
}
