package com.dorsatro.hdtaxi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.stub.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Host run of the app (started by RunApp, not by the test run): the stub server comes up, the
 * app's settings point at it, and the launcher activity starts as Android would start it; each
 * screen the app opens is started in turn and printed, with the toasts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
		System.out.println("stub server: " + server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, server.baseUrl())
				.putString(Constant.Setting.SMS_URL, "http://127.0.0.1:" + server.port()).commit();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int toasts = 0;
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			System.out.println("screen: " + screen.getSimpleName());
			intent = null;
			// the screen works (its requests run on worker threads) until it opens the next one
			for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				if (ShadowToast.shownToastCount() > toasts) {
					toasts = ShadowToast.shownToastCount();
					System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				}
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		server.stop();
	}
}
