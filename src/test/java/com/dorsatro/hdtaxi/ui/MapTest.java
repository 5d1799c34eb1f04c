/*
 * Robolectric tests of the taxi app's map home screen, run against the test server of AppTestBase.
 * Most tests start in openMap, which logs in, fixes the device position, builds
 * MainViewPagerActivity, takes its first page as the map fragment and waits for taxi markers. Taxi
 * markers are found through the TaxiInfo stored under "info" in their extra bundle. Calls are made
 * through the screen; the server queues dispatch results, and deliverPushes rebroadcasts them as
 * JPush messages. Static fields of the detail and tracking screens are reset before each test, and
 * the timers those screens start are cancelled after it.
 */
package com.dorsatro.hdtaxi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.CallCarAll;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.dorsatro.hdtaxi.model.SuggestAddress;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.map.tool.BaiDuConvert;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map home (jobs 6-11, 15, 16): markers, pop, search, calls and their push results, detail, tracking, menu, back. */
public class MapTest extends AppTestBase {
	/**
	 * The home activity built by openMap; it stays null in tests that build the activity
	 * themselves.
	 */
	private MainViewPagerActivity main;
	/**
	 * First page of the home pager; stopTimers cancels its timer only when a test opened the map.
	 */
	private TaxiMapFragment frag;
	/**
	 * BaiduMap of the home MapView; the marker helpers read its overlays.
	 */
	private BaiduMap map;
	/**
	 * Tracking screens a test built; stopTimers cancels each one's timer so it cannot tick into a
	 * later test.
	 */
	private final List<TaxiLocationActivity> tracking = new ArrayList<>();

	/**
	 * Static fields outlive a test in the same JVM, so a detail or tracking screen left by one
	 * test would otherwise be seen by the next.
	 */
	@Before
	public void resetStatics() {
		TaxiDetailActivity.instance = null;
		TaxiDetailActivity.detailFlag = false;
		TaxiLocationActivity.mContext = null;
	}

	/**
	 * frag stays null when a test never called openMap, hence the guard; the detail's static timer
	 * is likewise only cancelled when one was started.
	 */
	@After
	public void stopTimers() {
		if (frag != null)
			frag.timer.cancel();
		for (TaxiLocationActivity a : tracking)
			a.timer.cancel();
		if (TaxiDetailActivity.time != null)
			TaxiDetailActivity.time.cancel();
	}

	/** Logs in, puts the device at the reference point and opens the map home until taxis show. */
	private void openMap() {
		login(PHONE);
		setDevicePosition(LNG, LAT);
		// setup() runs the whole create-to-resume sequence, so the fragment, its views and the map
		// exist once it returns.
		main = Robolectric.buildActivity(MainViewPagerActivity.class).setup().get();
		frag = (TaxiMapFragment) main.fragmentList.get(0);
		// the 60 s refresh would reset the pickup point at a random moment of the test
		frag.timer.cancel();
		map = ((MapView) main.findViewById(R.id.mMapView)).getMap();
		// The taxi list comes from an asynchronous server reply, so the markers are polled for
		// rather than checked at once.
		waitFor("taxi list", () -> !taxiIds().isEmpty());
	}

	/**
	 * Only taxi markers carry an extra bundle; the passenger's start marker has none and is
	 * skipped. The ids keep overlay order, which tests compare against lists such as [1, 2].
	 */
	private List<Integer> taxiIds() {
		List<Integer> ids = new ArrayList<>();
		for (Overlay o : map.getOverlays())
			if (((Marker) o).getExtraInfo() != null)
				ids.add(((TaxiInfo) ((Marker) o).getExtraInfo().get("info")).getVehicleID());
		return ids;
	}

	/**
	 * Returns the first overlay whose icon was made from the given drawable, or null, as in
	 * tracking before the taxi's position arrives. Every overlay is cast to Marker.
	 */
	private Marker marker(BaiduMap m, int icon) {
		for (Overlay o : m.getOverlays())
			if (((Marker) o).getIcon().getResourceId() == icon)
				return (Marker) o;
		return null;
	}

	/**
	 * Throws rather than returning null so a missing taxi fails the test with its id.
	 */
	private Marker taxiMarker(int id) {
		for (Overlay o : map.getOverlays()) {
			Marker m = (Marker) o;
			if (m.getExtraInfo() != null && ((TaxiInfo) m.getExtraInfo().get("info")).getVehicleID() == id)
				return m;
		}
		throw new AssertionError("no marker for taxi " + id);
	}

	/**
	 * BaiDuConvert returns strings with longitude at index 0 and latitude at index 1, while LatLng
	 * takes latitude first, hence the swapped indices. Tests compare map positions with this
	 * converted point, not with raw GPS.
	 */
	private static LatLng baidu(double lng, double lat) {
		String[] b = BaiDuConvert.GpsToBaidu(String.valueOf(lng), String.valueOf(lat));
		return new LatLng(Double.parseDouble(b[1]), Double.parseDouble(b[0]));
	}

	/**
	 * A 1e-9 degree tolerance requires the exact converted point, not a nearby one.
	 */
	private static void assertAt(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 1e-9);
		assertEquals(expected.longitude, actual.longitude, 1e-9);
	}

	/**
	 * Activity, Dialog and View each have their own findViewById; any other holder is cast to View
	 * and fails with ClassCastException.
	 */
	private static String text(Object holder, int id) {
		View v = holder instanceof Activity ? ((Activity) holder).findViewById(id)
				: holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * The resource id the drawable was created from, read through its Robolectric shadow;
	 * assertStars uses it to tell lit stars from unlit ones.
	 */
	private static int drawableRes(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Request bodies recorded by the server are envelopes holding the call's arguments under
	 * "param".
	 */
	private static JsonObject param(JsonObject envelope) {
		return envelope.getAsJsonObject("param");
	}

	private View mapView(int id) {
		return frag.getView().findViewById(id);
	}

	/** A finger's tap at the middle of the view as it lies on screen, dispatched through the activity's window. */
	private void tap(int id) {
		View v = mapView(id);
		// getLocationInWindow gives the view's top-left corner in window coordinates. Adding half
		// the width and height aims at the centre: a view at (40, 100) sized 200×60 is tapped at
		// (140, 130).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		// Both events share the same down time, so ACTION_DOWN and ACTION_UP form one gesture.
		// Dispatching through the activity runs the touch path the activity and its views would
		// see from a real finger.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
					at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
			main.dispatchTouchEvent(e);
			// The event is recycled only after dispatch has returned.
			e.recycle();
		}
	}

	/** Opens the radius panel with a tap on the switch; it stays open and the radius stays as it was. */
	private void openRadiusPanel(String radius) {
		tap(R.id.topswitchLL);
		// Advances the main looper clock by one second so delayed work posted by the tap runs
		// before the visibility checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, mapView(R.id.topViewLL).getVisibility());
		assertEquals(View.GONE, mapView(R.id.topswitchLL).getVisibility());
		assertEquals(radius, text(frag.getView(), R.id.tv_km));
	}

	/** The device reports a new GPS fix a minute later (the app asks for one a minute at most). */
	private void moveDeviceAMinuteLater(double lng, double lat) {
		// The looper clock moves before the new fix is set, so the fix is reported after the
		// minute has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		setDevicePosition(lng, lat);
	}

	/** Taps bt_call, confirms, and waits for the server's answer. */
	private void oneKeyCall() {
		mapView(R.id.bt_call).performClick();
		// The confirmation is whatever dialog was shown last.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals("您是否确定招车？", text(confirm, R.id.dialog_content));
		confirm.findViewById(R.id.dialog_button_ok).performClick();
		// The success toast follows the server's reply on another thread, so it is polled for.
		waitFor("call sent", () -> "用车请求下发成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Delivers the dispatch results queued for PHONE as JPush custom messages. */
	private int deliverPushes() {
		// takePushes drains PHONE's queue, so each result is delivered once even if this is called
		// again.
		List<String> pushes = server.takePushes(PHONE);
		for (String p : pushes) {
			// Each message is sent as the JPush received-message broadcast with the app's
			// category, the form the app's receiver is given.
			Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, p)
					.addCategory("com.dorsatro.hdtaxi");
			app.sendBroadcast(i);
		}
		// Broadcast receivers run on the main looper, so it is idled before the count is returned;
		// tests assert the count to prove exactly one result arrived.
		shadowOf(Looper.getMainLooper()).idle();
		return pushes.size();
	}

	/** The pop of a tapped taxi marker. */
	private View tapTaxi(int id) {
		// The click listener returns true only when it consumed the tap and opened a pop; the pop
		// is then the info window's view.
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(taxiMarker(id)));
		return map.getInfoWindow().getView();
	}

	@Test
	public void mapShowsPassengerAddressAndTaxisWithinTheChosenRadius() {
		openMap();
		// me is the reference point in Baidu coordinates; the application's stored latitude and
		// longtitude and the start marker must both sit exactly there.
		LatLng me = baidu(LNG, LAT);
		assertAt(me, new LatLng(BaseApplication.getInstance().latitude, BaseApplication.getInstance().longtitude));
		assertAt(me, marker(map, R.drawable.icon_track_navi_start).getPosition());
		assertEquals("北京市东城区天安门广场", text(frag.getView(), R.id.tv_search));
		// Within the default 500 m radius only taxis 1 and 2 are listed.
		assertEquals(List.of(1, 2), taxiIds());
		TaxiInfo one = (TaxiInfo) taxiMarker(1).getExtraInfo().get("info");
		assertEquals("京B10001", one.getRegistrationNO());
		assertAt(baidu(116.398744, 39.909654), taxiMarker(1).getPosition());
		// The fragment stores the shown vehicle ids joined by commas in the preferences.
		assertEquals("1,2", BaseApplication.mSpf.getString("taxi_vehicleidarr", null));
		assertEquals(500, param(server.lastRequest("taxi/getTaxiList")).get("radius").getAsInt());

		openRadiusPanel("500米");
		// The second option is 2 km, which adds taxis 4 and 5. With 1 km below giving 1, 2 and 4,
		// taxi 4 lies between 500 m and 1 km and taxi 5 between 1 and 2 km.
		tap(R.id.ll_distancesecond);
		waitFor("2 km", () -> taxiIds().equals(List.of(1, 2, 4, 5)));
		assertEquals("1,2,4,5", BaseApplication.mSpf.getString("taxi_vehicleidarr", null));
		// A second later the panel has closed itself and the switch shows the new radius.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, mapView(R.id.topViewLL).getVisibility());
		assertEquals("2公里", text(frag.getView(), R.id.tv_km));
		// the panel opens again and waits for a choice
		openRadiusPanel("2公里");
		assertEquals(2000, param(server.lastRequest("taxi/getTaxiList")).get("radius").getAsInt());
		tap(R.id.ll_distancefirst);
		waitFor("1 km", () -> taxiIds().equals(List.of(1, 2, 4)));
		assertEquals("1公里", text(frag.getView(), R.id.tv_km));
		assertNotNull(marker(map, R.drawable.icon_track_navi_start));

		// the device moves to Shanghai; the refresh button reloads around it and finds none
		moveDeviceAMinuteLater(121.4737, 31.2304);
		// The refresh uses the newest device fix, so the request's longitude is Shanghai's
		// 121.4737 and the start marker moves there.
		main.findViewById(R.id.title_bar_refresh).performClick();
		waitFor("empty toast", () -> "周边暂时无出租车，请稍后刷新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), taxiIds());
		assertEquals(121.4737, param(server.lastRequest("taxi/getTaxiList")).get("longitude").getAsDouble(), 1e-6);
		assertAt(baidu(121.4737, 31.2304), marker(map, R.drawable.icon_track_navi_start).getPosition());
	}

	@Test
	public void tappingATaxiShowsItsPopWhichOpensTheDetail() {
		openMap();
		// the passenger's marker carries no taxi: no pop
		assertFalse(map.getOnMarkerClickListener().onMarkerClick(marker(map, R.drawable.icon_track_navi_start)));
		assertNull(map.getInfoWindow());
		View pop = tapTaxi(2);
		assertEquals("京B10002", text(pop, R.id.tv_registration));
		// The credit text is compared exactly as the pop formats it.
		assertEquals("96.分", text(pop, R.id.tv_credit));
		assertStars(pop, 4, true, R.id.iv_level_1, R.id.iv_level_2, R.id.iv_level_3, R.id.iv_level_4, R.id.iv_level_5);
		// Tapping a taxi also centres the camera on it.
		assertAt(taxiMarker(2).getPosition(), map.getMapStatus().target);

		// The pop's click starts the detail with the taxi, the current address, the radius and the
		// passenger's raw GPS position, not the Baidu one.
		pop.findViewById(R.id.rl_pop).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TaxiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, ((TaxiInfo) detail.getSerializableExtra("taxi_detail")).getVehicleID());
		assertEquals("北京市东城区天安门广场", detail.getStringExtra("taxi_address"));
		assertEquals(500, detail.getIntExtra("taxi_radius", 0));
		assertEquals(LNG, detail.getDoubleExtra("taxi_lon", 0), 1e-6);
		assertEquals(LAT, detail.getDoubleExtra("taxi_lat", 0), 1e-6);

		// a taxi without credit or stars shows "0分" and no star
		TaxiInfo bare = new TaxiInfo();
		Bundle info = new Bundle();
		info.putSerializable("info", bare);
		// A marker with a default TaxiInfo is added by hand so the pop's handling of unset fields
		// can be checked.
		Marker m = (Marker) map.addOverlay(new MarkerOptions().position(baidu(LNG, LAT))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_map)).extraInfo(info));
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(m));
		pop = map.getInfoWindow().getView();
		assertEquals("0分", text(pop, R.id.tv_credit));
		assertStars(pop, 0, true, R.id.iv_level_1, R.id.iv_level_2, R.id.iv_level_3, R.id.iv_level_4, R.id.iv_level_5);
		// a tap on the map hides the pop
		map.getOnMapClickListener().onMapClick(baidu(LNG, LAT));
		assertNull(map.getInfoWindow());
	}

	@Test
	public void searchedPlaceBecomesThePickupOfTheNextCall() {
		openMap();
		mapView(R.id.tv_search).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		// Request code 101 identifies the address search when its result comes back.
		assertEquals(101, req.requestCode);
		assertEquals(TaxiAddressActivity.class.getName(), req.intent.getComponent().getClassName());

		// The search screen is built from exactly the intent the map started.
		TaxiAddressActivity search = Robolectric.buildActivity(TaxiAddressActivity.class, req.intent).setup().get();
		EditText et = search.findViewById(R.id.et_search);
		ListView lv = search.findViewById(R.id.search_lv);
		// Suggestions follow the typed text: "北京" matches two stations, an unknown place none, a
		// full name one. Idling lets the text change be handled before the list is read.
		et.setText("北京");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("北京站", "北京西站"), names(lv));
		et.setText("无此地");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), names(lv));
		et.setText("北京站");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("北京站"), names(lv));
		// Picking a row finishes the search with RESULT_OK and the chosen SuggestAddress under
		// "taxi_address".
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent data = shadowOf(search).getResultIntent();
		assertEquals("北京站", ((SuggestAddress) data.getSerializableExtra("taxi_address")).getName());

		// Handing the result to the home activity makes the chosen place the pickup shown in the
		// search field.
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data);
		assertEquals("北京站", text(frag.getView(), R.id.tv_search));
		oneKeyCall();
		JsonObject p = param(server.lastRequest("taxi/callCarAll"));
		// The request must carry exactly BaiduToGps of the Baidu point 116.439942, 39.909727, so
		// the call sends the chosen place in GPS coordinates, not map coordinates and not the
		// device's position.
		Double[] gps = BaiDuConvert.BaiduToGps(116.439942, 39.909727);
		assertEquals(gps[0], p.get("longitude").getAsDouble(), 1e-9);
		assertEquals(gps[1], p.get("latitude").getAsDouble(), 1e-9);
		assertEquals("北京站", p.get("adress").getAsString());
	}

	/**
	 * Reads each adapter item as a SuggestAddress and keeps its name, in list order.
	 */
	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((SuggestAddress) lv.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * The first lit stars must use the highlighted icon and the rest the default one; with lit 4
	 * and five ids, stars 1 to 4 are lit and star 5 is not. background picks the view's background
	 * (the pop) or its image (the detail). The message names the failing star.
	 */
	private static void assertStars(View root, int lit, boolean background, int... ids) {
		for (int i = 0; i < ids.length; i++) {
			ImageView v = root.findViewById(ids[i]);
			assertEquals("star " + (i + 1), i < lit ? R.drawable.icon_evaluate_hl : R.drawable.icon_evaluate_def,
					drawableRes(background ? v.getBackground() : v.getDrawable()));
		}
	}

	@Test
	public void oneKeyCallCountsDownAndAnAcceptedPushOpensTracking() {
		openMap();
		oneKeyCall();
		JsonObject p = param(server.lastRequest("taxi/callCarAll"));
		assertEquals(PHONE, p.get("phoneNO").getAsString());
		assertEquals(500, p.get("radius").getAsInt());
		assertEquals("北京市东城区天安门广场", p.get("adress").getAsString());
		assertEquals(LNG, p.get("longitude").getAsDouble(), 1e-6);
		assertEquals(LAT, p.get("latitude").getAsDouble(), 1e-6);
		// While the call waits, the countdown view shows and the call button does not accept taps.
		assertEquals(View.VISIBLE, mapView(R.id.tasks_view).getVisibility());
		assertFalse(mapView(R.id.bt_call).isClickable());

		// The single push is the acceptance, which makes the home activity start tracking with the
		// order and the call.
		assertEquals(1, deliverPushes());
		Intent track = shadowOf(main).getNextStartedActivity();
		assertEquals(TaxiLocationActivity.class.getName(), track.getComponent().getClassName());
		HistoryOrder order = (HistoryOrder) track.getSerializableExtra("taxi_location");
		assertEquals("1", order.getVehicleID());
		assertEquals("京B10001", order.getRegistrationNO());
		CallCarAll cc = (CallCarAll) track.getSerializableExtra("taxi_carcall");
		assertEquals(2, cc.getState());
		assertEquals(1, cc.getVehicleID());
		assertEquals("13611110001", cc.getDriverPhoneNO());
		// countdown stopped; the taxi left the free list
		assertEquals(View.GONE, mapView(R.id.tasks_view).getVisibility());
		assertTrue(mapView(R.id.bt_call).isClickable());
		for (TaxiInfo t : CommonUtils.vdList)
			assertNotEquals(1, t.getVehicleID());
	}

	@Test
	public void oneKeyCallNobodyTakesShowsFailureDialogAndStopsCountdown() {
		openMap();
		// another passenger takes taxis 1 and 2, the only free ones within 500 m
		HttpServerApi.callCarAll(LNG, LAT, 500, "13800000002", "x");
		HttpServerApi.callCarAll(LNG, LAT, 500, "13800000002", "x");
		oneKeyCall();
		assertEquals(View.VISIBLE, mapView(R.id.tasks_view).getVisibility());
		assertEquals(1, deliverPushes());
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals("一键召车提示", text(failed, R.id.dialog_title));
		assertEquals("召车请求无司机响应,订单取消", text(failed, R.id.dialog_content));
		assertEquals(View.GONE, mapView(R.id.tasks_view).getVisibility());
		assertTrue(mapView(R.id.bt_call).isClickable());
		// A failed call starts no tracking screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		failed.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(failed.isShowing());

		// a failure with no call of this screen pending shows nothing
		HttpServerApi.callCarAll(LNG, LAT, 500, PHONE, "x");
		assertEquals(1, deliverPushes());
		assertSame(failed, ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailShowsDriverDialsAndDesignatedCallCountsDownUntilAccepted() {
		TaxiDetailActivity detail = openDetail(2);
		assertEquals("李师傅", text(detail, R.id.detail_name));
		assertEquals("13611110002", text(detail, R.id.detail_phone));
		assertEquals("（已完成订单：856）", text(detail, R.id.order_count));
		assertEquals("96.分", text(detail, R.id.tv_credit));
		assertStars(detail.getWindow().getDecorView(), 4, false, R.id.detail_star_level1, R.id.detail_star_level2,
				R.id.detail_star_level3, R.id.detail_star_level4, R.id.detail_star_level5);

		// Dialling asks first; only the OK button starts ACTION_DIAL with a tel: URI of the
		// driver's phone.
		detail.findViewById(R.id.detail_call).performClick();
		Dialog dial = ShadowDialog.getLatestDialog();
		assertTrue(dial.isShowing());
		assertEquals("确认拨打13611110002电话？", text(dial, R.id.dialog_content));
		dial.findViewById(R.id.dialog_button_ok).performClick();
		Intent dialer = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals("tel:13611110002", dialer.getDataString());

		// The designated call names vehicle 2 and carries the passenger's phone, GPS position and
		// radius.
		designatedCall(detail);
		JsonObject p = param(server.lastRequest("taxi/callCarOne"));
		assertEquals(2, p.get("vehicleID").getAsInt());
		assertEquals(PHONE, p.get("phoneNO").getAsString());
		assertEquals(LNG, p.get("longitude").getAsDouble(), 1e-6);
		assertEquals(500, p.get("radius").getAsInt());
		// The countdown starts at 35 s, so after 10 s it reads 25秒; after 26 s more (36 in all) it
		// has passed zero and the button is reset and clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("25秒", detail.bt_call.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		assertEquals("立即叫车", detail.bt_call.getText().toString());
		assertTrue(detail.bt_call.isClickable());

		// An acceptance arriving after the countdown ended still opens tracking from the home
		// activity, finishes the detail and clears its static instance.
		assertEquals(1, deliverPushes());
		Intent track = shadowOf(main).getNextStartedActivity();
		assertEquals(TaxiLocationActivity.class.getName(), track.getComponent().getClassName());
		assertEquals(2, ((CallCarAll) track.getSerializableExtra("taxi_carcall")).getVehicleID());
		assertTrue(detail.isFinishing());
		assertNull(TaxiDetailActivity.instance);
	}

	@Test
	public void designatedCallToATaxiGoneBusyShowsFailureAndResetsTheButton() {
		TaxiDetailActivity detail = openDetail(2);
		// Another passenger takes taxi 2 first, so this designated call fails.
		HttpServerApi.callCarOne(LNG, LAT, 2, "13800000002", "x", 500);
		designatedCall(detail);
		assertEquals(1, deliverPushes());
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals("指定召车提示", text(failed, R.id.dialog_title));
		assertEquals("召车请求无司机响应,订单取消", text(failed, R.id.dialog_content));
		assertEquals("立即叫车", detail.bt_call.getText().toString());
		assertTrue(detail.bt_call.isClickable());
		// After the failure nothing is started and the detail stays open for another try.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(detail.isFinishing());
	}

	/** The map, then the detail of that taxi started with the intent its pop makes. */
	private TaxiDetailActivity openDetail(int taxi) {
		openMap();
		tapTaxi(taxi).findViewById(R.id.rl_pop).performClick();
		// The detail is built from the intent the pop's click started, so it gets exactly the
		// pop's extras.
		return Robolectric.buildActivity(TaxiDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void designatedCall(TaxiDetailActivity detail) {
		detail.bt_call.performClick();
		// The server's acknowledgement arrives asynchronously; after it the button shows the 35 s
		// countdown and ignores taps.
		waitFor("call sent", () -> "用车请求下发成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("35秒", detail.bt_call.getText().toString());
		assertFalse(detail.bt_call.isClickable());
	}

	@Test
	public void trackingShowsDriverPanelAndFollowsTheTaxi() throws Exception {
		openMap();
		HttpServerApi.callCarAll(LNG, LAT, 500, "13800000002", "x"); // taxi 1 is taken: taxi 2 comes
		oneKeyCall();
		// Delivers the acceptance by taxi 2, which starts the tracking screen from the home
		// activity.
		deliverPushes();
		TaxiLocationActivity loc = Robolectric.buildActivity(TaxiLocationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Registered so stopTimers cancels this screen's timer.
		tracking.add(loc);
		shadowOf(Looper.getMainLooper()).idle();
		BaiduMap tmap = ((MapView) loc.findViewById(R.id.mMapView)).getMap();
		assertEquals(View.VISIBLE, loc.findViewById(R.id.rl_obtain).getVisibility());
		assertEquals("13611110002", text(loc, R.id.obtain_phone));
		assertEquals("京B10002", text(loc, R.id.obtain_registrationNO));
		// the address of the taxi's (GPS) position, converted for the geocoder (raw, it reads as 西单)
		assertEquals("北京市东城区天安门广场", text(loc, R.id.obtain_address));
		// The start marker sits at the passenger's converted point.
		assertAt(baidu(LNG, LAT), marker(tmap, R.drawable.icon_track_navi_start).getPosition());
		// the server's position of taxi 2 arrives with the first tick (1 s)
		LatLng taxi = baidu(116.393983, 39.9087);
		waitFor("taxi position", () -> marker(tmap, R.drawable.ic_taxi_map) != null
				&& Math.abs(marker(tmap, R.drawable.ic_taxi_map).getPosition().latitude - taxi.latitude) < 1e-9);
		assertAt(taxi, marker(tmap, R.drawable.ic_taxi_map).getPosition());
		// The camera follows the taxi.
		assertAt(taxi, tmap.getMapStatus().target);
		assertEquals("北京市东城区天安门广场", text(loc, R.id.obtain_address));

		// a reply without data once: the next ticks still follow the taxi
		AtomicBoolean served = new AtomicBoolean();
		// Port 0 lets the system pick a free port; every request gets code 0 and no data.
		HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noData.createContext("/", ex -> {
			byte[] body = "{\"code\":0,\"msg\":\"\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			served.set(true);
		});
		noData.start();
		// commit writes the preference synchronously, so the next tick already sends its request
		// to the stub.
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, "http://127.0.0.1:" + noData.getAddress().getPort() + "/").commit();
		// Runs one tick directly instead of waiting for the timer.
		loc.task.run();
		waitFor("reply without data", served::get);
		// served only shows the stub answered; the pause gives the app's reply handling time to
		// post its work before the main looper is idled.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		noData.stop(0);
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, server.baseUrl()).commit();
		// Clearing the map removes the old taxi marker, so a marker found next must come from the
		// following tick's reply.
		tmap.clear();
		loc.task.run();
		waitFor("taxi position again", () -> marker(tmap, R.drawable.ic_taxi_map) != null);
		assertAt(taxi, marker(tmap, R.drawable.ic_taxi_map).getPosition());

		// The panel's phone row dials the driver after confirmation.
		loc.findViewById(R.id.rl_obtain_phone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals("tel:13611110002", shadowOf(loc).getNextStartedActivity().getDataString());
		// The close button hides the driver panel.
		loc.findViewById(R.id.rl_close).performClick();
		assertEquals(View.GONE, loc.findViewById(R.id.rl_obtain).getVisibility());
	}

	/** Closed screens stop their timers (on the wall clock), receiver and geocoder. */
	@Test
	public void closedMapAndTrackingStopTheirWork() throws InterruptedException {
		login(PHONE);
		setDevicePosition(LNG, LAT);
		ActivityController<MainViewPagerActivity> home = Robolectric.buildActivity(MainViewPagerActivity.class).setup();
		CallCarAll cc = new CallCarAll("1", "13611110001", "京B10001", String.valueOf(LNG), String.valueOf(LAT), PHONE, 1, 2, "1");
		// Only create() runs, so the tracking screen starts its work but is never resumed.
		ActivityController<TaxiLocationActivity> track = Robolectric.buildActivity(TaxiLocationActivity.class,
				new Intent(app, TaxiLocationActivity.class).putExtra("taxi_carcall", cc)).create();
		// closed before the taxi's address arrives
		track.destroy();
		home.pause().stop().destroy();
		Thread.sleep(2500); // the first tracking tick is due after 1 s, the map's refresh after 2 s
		// Idling twice with a wall-clock pause between also runs work that background threads
		// posted after the first idle.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The address view stays empty, so no geocoder answer reached the destroyed screen.
		assertEquals("", text(track.get(), R.id.obtain_address));
		// No tracking tick asked for taxi positions after the screen was destroyed.
		assertNull("no taxi position asked for", server.lastRequest("vehicle/getVehicleListLonLat"));
		// No receiver for "com.hdtaxi.receiver" remains registered.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.hdtaxi.receiver")).isEmpty());
	}

	@Test
	public void leftMenuOpensOrdersDownloadAboutAndLogoutSignsOut() {
		openMap();
		main.findViewById(R.id.layout_title_bar_left_menu).performClick();
		assertEquals(View.VISIBLE, main.getLeftMenu().getVisibility());
		ViewGroup items = main.getLeftMenu().findViewById(R.id.layout_left_menu);
		// Four items: the loop checks the three that open screens, and the fourth is logout.
		assertEquals(4, items.getChildCount());
		Object[][] expected = { { "我的订单", TaxiOrderListActivity.class }, { "下载", DownLoadActivity.class },
				{ "关于", AboutActivity.class } };
		for (Object[] e : expected) {
			menuItem(items, (String) e[0]).performClick();
			assertEquals(((Class<?>) e[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		menuItem(items, "注销").performClick();
		Dialog logout = ShadowDialog.getLatestDialog();
		assertTrue(logout.isShowing());
		assertEquals("确认注销" + PHONE + "用户？", text(logout, R.id.dialog_content));
		// Status 0 means the OK button ended with System.exit(0).
		assertEquals(0, exitStatus(() -> logout.findViewById(R.id.dialog_button_ok).performClick()));
		// Logout leaves the stored user name as an empty string rather than removing it.
		assertEquals("", BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME, null));
		// Logout stops AfterLoginService and starts the login screen before finishing the home
		// activity.
		assertEquals(AfterLoginService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	private static View menuItem(ViewGroup items, String title) {
		// Matches items by the text of their tv_title child; throws so a missing item fails the
		// test with its title.
		for (int i = 0; i < items.getChildCount(); i++)
			if (title.equals(text(items.getChildAt(i), R.id.tv_title)))
				return items.getChildAt(i);
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void backOnceWarnsAndTwiceWithinTwoSecondsExits() throws InterruptedException {
		openMap();
		// -1 shows the first press did not exit; it only shows the warning toast.
		assertEquals(-1, exitStatus(main::onBackPressed));
		assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100); // the app reads the wall clock
		int toasts = ShadowToast.shownToastCount();
		// too late for the second press: warned again
		assertEquals(-1, exitStatus(main::onBackPressed));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// A press within two seconds of the previous warning exits with status 0 and stops
		// AfterLoginService.
		assertEquals(0, exitStatus(main::onBackPressed));
		assertEquals(AfterLoginService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/**
	 * A SecurityException so checkExit may throw it; it carries the status passed to System.exit.
	 */
	private static final class Exit extends SecurityException {
		private static final long serialVersionUID = 1L;
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/** Runs r with System.exit trapped: the exit status, or -1 when it did not exit. */
	private static int exitStatus(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		// The empty permission checks allow every other operation, so only exiting is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops System.exit before the JVM halts; the exception leaves
				// r.run() and reaches the catch below.
				throw new Exit(status);
			}
		});
		try {
			r.run();
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			// The previous manager is restored even when r throws something other than Exit.
			System.setSecurityManager(old);
		}
	}
}
