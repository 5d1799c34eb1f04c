/*
 * Calls the app's HTTP API methods against the stub server and checks what they send and what they
 * parse. The credentials in each request come from the stored prefs for the regular calls, and
 * from AfterLoginService's static fields for the timer call. The fleet, track and alarm calls are
 * checked against the stub's fixed data. Track and alarm queries first get a task id, then page
 * through its results. The last test parses raw reply text.
 */
package com.dorsatro.hdtaxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.dorsatro.hdtaxi.util.VersionUpdateUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Test;

public class ServerApiTest extends AppTestBase {

	/**
	 * Parses a raw reply into the Result envelope that the app's calls share.
	 */
	private static Result result(String reply) {
		return JSONUtil.fromJson(reply, Result.class);
	}

	private static JsonObject data(String reply) {
		return result(reply).getData(JsonObject.class);
	}

	@Test
	public void envelopeCarriesStoredCredentialsOrThoseOfTheService() {
		// Prefs and service statics are given different credentials, so each assertion shows which
		// source a call used.
		BaseApplication.mSpf.edit().putInt(Constant.UserInfo.U_ID, 42).putString(Constant.UserInfo.AUTH, "stored").commit();
		AfterLoginService.userId = 7;
		AfterLoginService.auth = "service";

		HttpServerApi.getVehicleList();
		// The stub keeps the JSON body of the last request to each path; the credentials travel
		// under "limit".
		JsonObject limit = server.lastRequest(Constant.APIURL.GET_VEHICLELIST).getAsJsonObject("limit");
		assertEquals(42, limit.get("uid").getAsInt());
		assertEquals("stored", limit.get("auth").getAsString());

		HttpServerApi.getVehicleListTimer();
		limit = server.lastRequest(Constant.APIURL.GET_VEHICLELIST).getAsJsonObject("limit");
		assertEquals(7, limit.get("uid").getAsInt());
		assertEquals("service", limit.get("auth").getAsString());
	}

	@Test
	public void fleetCallsReturnTheServersAnswers() {
		// Logging in first stores the credentials the fleet calls need.
		login(PHONE);
		Result location = HttpServerApi.getOneVehicleLocation(4L);
		assertEquals(0, location.getCode());
		assertEquals(4, location.getData(CarLocationInfo.class).getVehicleID());
		// The stub answers an unknown vehicle id with a non-zero code, not an exception.
		assertNotEquals("unknown vehicle refused", 0, HttpServerApi.getOneVehicleLocation(99L).getCode());

		// The stub's fleet has seven taxis, and five of them count as free.
		assertEquals(7, result(HttpServerApi.getVehicleList()).getData(JsonArray.class).size());
		assertEquals("京B10001", data(HttpServerApi.getVehicleInfo(1)).get("registrationNO").getAsString());
		assertEquals("GT06-10001", data(HttpServerApi.getVehicleDevice(1)).get("deviceNo").getAsString());
		JsonObject distribution = data(HttpServerApi.getVehicleDistribute());
		assertEquals(7, distribution.get("total").getAsInt());
		assertEquals(5, distribution.get("free").getAsInt());

		// taxi 1's track holds a point a minute from 08:00 to 08:04
		String track = result(HttpServerApi.getVehicleHisTrackTaskID("1", "2026-12-01 08:00:30", "2026-12-01 08:03:30"))
				.getData(String.class);
		// The window 08:00:30–08:03:30 holds the 08:01, 08:02 and 08:03 points, so total is 3.
		// Page 1 with page size 2 holds 2 points, and page 2 holds the remaining 1.
		JsonObject page = data(HttpServerApi.getVehicleHisTrack(track, 2, 1));
		assertEquals(3, page.get("total").getAsInt());
		assertEquals(2, page.getAsJsonArray("list").size());
		assertEquals(1, data(HttpServerApi.getVehicleHisTrack(track, 2, 2)).getAsJsonArray("list").size());
		// A task id the stub never issued gets a non-zero code.
		assertNotEquals("unknown task refused", 0, result(HttpServerApi.getVehicleHisTrack("none", 2, 1)).getCode());

		// three of the four alarms fall on 1 December
		String alarms = result(HttpServerApi.getAlarmListTaskID("2026-12-01 00:00:00", "2026-12-01 23:59:59")).getData(String.class);
		// There are three matching alarms, so with two per page the second page holds one.
		page = data(HttpServerApi.getAlarmListTime(alarms, 2, 2));
		assertEquals(3, page.get("total").getAsInt());
		assertEquals(1, page.getAsJsonArray("list").size());
	}

	@Test
	public void replyParsingRules() {
		// Text that isn't JSON and truncated JSON both come back as null rather than throwing.
		assertNull(JSONUtil.fromJson("<html>502 Bad Gateway</html>", Result.class));
		assertNull(JSONUtil.fromJson("{\"code\":", Result.class));

		// getData maps the "data" member onto the class given.
		Result version = JSONUtil.fromJson("{\"code\":0,\"msg\":\"\",\"data\":{\"version\":3,\"url\":\"http://h/a.apk\"}}", Result.class);
		assertEquals(3, version.getData(VersionUpdateUtil.VersionInfo.class).getVersion());
		assertEquals("http://h/a.apk", version.getData(VersionUpdateUtil.VersionInfo.class).getUrl());

		Result list = JSONUtil.fromJson("{\"code\":0,\"data\":[{\"vehicleID\":2,\"longitude\":116.1},{\"vehicleID\":5}]}", Result.class);
		// A TypeToken carries the generic list type for the conversion.
		ArrayList<CarLocationInfo> locations = list.getData(new TypeToken<ArrayList<CarLocationInfo>>() {
		});
		assertEquals(2, locations.size());
		assertEquals(116.1, locations.get(0).getLongitude(), 0);
		// Entries may leave out fields; the second entry has no longitude and still gives its
		// vehicle id.
		assertEquals(5, locations.get(1).getVehicleID());
	}
}
