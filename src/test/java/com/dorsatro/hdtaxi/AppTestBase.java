package com.dorsatro.hdtaxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.hdtaxi.stub.StubServer;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub server for each test and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** GPS position of Tiananmen: the stub server's taxis stand around it. */
	protected static final double LNG = 116.3975, LAT = 39.9087;
	protected static final String PHONE = "13800000001";

	protected StubServer server;
	protected BaseApplication app;

	@Before
	public void startServer() throws Exception {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		server = StubServer.start(0);
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, server.baseUrl())
				.putString(Constant.Setting.SMS_URL, "http://127.0.0.1:" + server.port()).commit();
		CommonUtils.vdList = new ArrayList<TaxiInfo>();
		BaseApplication.user = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; the app's requests run on worker threads. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs in as the app does after a checked SMS code: the user, its phone, uid and auth are kept. */
	protected User login(String phone) {
		Result result = JSONUtil.fromJson(HttpServerApi.getLogin(phone), Result.class);
		BaseApplication.setUser(result.getData(User.class));
		BaseApplication.mSpf.edit().putString(Constant.UserInfo.USERNAME, phone).commit();
		return BaseApplication.user;
	}

	/** The device reports a GPS fix, as the location manager would (the app takes one a minute at most). */
	protected void setDevicePosition(double lng, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lng);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
