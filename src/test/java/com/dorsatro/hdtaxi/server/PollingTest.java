/*
 * Checks the background poll that refreshes taxi positions. It logs in, reports a device position,
 * and opens the main screen until the two nearby taxis are listed and their ids saved in prefs.
 * Then it blanks one taxi's position, starts AfterLoginService with the user's credentials, and
 * fires one timer tick by hand. The test passes once the position comes back from the server and
 * the request carried the saved ids and the auth.
 */
package com.dorsatro.hdtaxi.server;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;

import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.hdtaxi.ui.MainViewPagerActivity;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PollingTest extends AppTestBase {

	/**
	 * Reads a private field by name; getDeclaredField looks only at the object's own runtime
	 * class, not its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void serviceTickBringsTheListedTaxisPositionsToTheMap() throws Exception {
		User user = login(PHONE);
		setDevicePosition(LNG, LAT);
		MainViewPagerActivity main = Robolectric.buildActivity(MainViewPagerActivity.class).setup().get();
		// With the device at the shared test position, the stub reports two taxis close enough to
		// list.
		waitFor("taxis near", () -> CommonUtils.vdList.size() == 2);
		assertEquals("1,2", BaseApplication.mSpf.getString("taxi_vehicleidarr", ""));
		TaxiInfo taxi = CommonUtils.vdList.get(0);
		double longitude = taxi.getLongitude(), latitude = taxi.getLatitude();
		// Blanking the position makes a later match with the server's values possible only through
		// the poll.
		taxi.setLongitude(0);
		taxi.setLatitude(0);

		Intent intent = new Intent(app, AfterLoginService.class).putExtra("userId", user.getUid()).putExtra("auth", user.getAuth());
		// startCommand hands the intent's extras to the service, which copies them into its static
		// fields.
		ServiceController<AfterLoginService> service = Robolectric.buildService(AfterLoginService.class, intent).create().startCommand(0, 1);
		assertEquals(user.getUid(), AfterLoginService.userId);
		assertEquals(user.getAuth(), AfterLoginService.auth);

		// the timer's first tick comes after 30 s: send the tick it posts
		UpdateTimer timer = (UpdateTimer) field(service.get(), "timer");
		// Message 1 is the tick the timer posts; sending it directly skips the 30-second wait.
		timer.handler.sendEmptyMessage(1);
		waitFor("positions from the server", () -> taxi.getLongitude() == longitude && taxi.getLatitude() == latitude);
		JsonObject request = server.lastRequest(Constant.APIURL.GET_VEHICLELIST_LONLAT);
		// The ids come from the prefs saved by the main screen, in the same "1,2" form.
		assertEquals("1,2", request.getAsJsonObject("param").get("vehicleIDArr").getAsString());
		assertEquals(user.getAuth(), request.getAsJsonObject("limit").get("auth").getAsString());

		// The service and the fragment's timer are both stopped, so no scheduled work outlives the
		// test.
		service.destroy();
		((Timer) field(field(main, "taxiMapFragment"), "timer")).cancel();
	}
}
