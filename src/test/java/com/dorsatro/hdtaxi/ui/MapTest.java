package com.dorsatro.hdtaxi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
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
import com.dorsatro.map.tool.BaiDuConvert;
import com.google.gson.JsonObject;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map home (jobs 6-11, 15, 16): markers, pop, search, calls and their push results, detail, tracking, menu, back. */
public class MapTest extends AppTestBase {
	private MainViewPagerActivity main;
	private TaxiMapFragment frag;
	private BaiduMap map;
	private final List<TaxiLocationActivity> tracking = new ArrayList<>();

	@Before
	public void resetStatics() {
		TaxiDetailActivity.instance = null;
		TaxiDetailActivity.detailFlag = false;
		TaxiLocationActivity.mContext = null;
	}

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
		main = Robolectric.buildActivity(MainViewPagerActivity.class).setup().get();
		frag = (TaxiMapFragment) main.fragmentList.get(0);
		// the 60 s refresh would reset the pickup point at a random moment of the test
		frag.timer.cancel();
		map = ((MapView) main.findViewById(R.id.mMapView)).getMap();
		waitFor("taxi list", () -> !taxiIds().isEmpty());
	}

	private List<Integer> taxiIds() {
		List<Integer> ids = new ArrayList<>();
		for (Overlay o : map.getOverlays())
			if (((Marker) o).getExtraInfo() != null)
				ids.add(((TaxiInfo) ((Marker) o).getExtraInfo().get("info")).getVehicleID());
		return ids;
	}

	private Marker marker(BaiduMap m, int icon) {
		for (Overlay o : m.getOverlays())
			if (((Marker) o).getIcon().getResourceId() == icon)
				return (Marker) o;
		return null;
	}

	private Marker taxiMarker(int id) {
		for (Overlay o : map.getOverlays()) {
			Marker m = (Marker) o;
			if (m.getExtraInfo() != null && ((TaxiInfo) m.getExtraInfo().get("info")).getVehicleID() == id)
				return m;
		}
		throw new AssertionError("no marker for taxi " + id);
	}

	private static LatLng baidu(double lng, double lat) {
		String[] b = BaiDuConvert.GpsToBaidu(String.valueOf(lng), String.valueOf(lat));
		return new LatLng(Double.parseDouble(b[1]), Double.parseDouble(b[0]));
	}

	private static void assertAt(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 1e-9);
		assertEquals(expected.longitude, actual.longitude, 1e-9);
	}

	private static String text(Object holder, int id) {
		View v = holder instanceof Activity ? ((Activity) holder).findViewById(id)
				: holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static int drawableRes(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static JsonObject param(JsonObject envelope) {
		return envelope.getAsJsonObject("param");
	}

	private View mapView(int id) {
		return frag.getView().findViewById(id);
	}

	private void touch(int id) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
		mapView(id).dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps bt_call, confirms, and waits for the server's answer. */
	private void oneKeyCall() {
		mapView(R.id.bt_call).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals("您是否确定招车？", text(confirm, R.id.dialog_content));
		confirm.findViewById(R.id.dialog_button_ok).performClick();
		waitFor("call sent", () -> "用车请求下发成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Delivers the dispatch results queued for PHONE as JPush custom messages. */
	private int deliverPushes() {
		List<String> pushes = server.takePushes(PHONE);
		for (String p : pushes) {
			Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, p)
					.addCategory("com.dorsatro.hdtaxi");
			app.sendBroadcast(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return pushes.size();
	}

	/** The pop of a tapped taxi marker. */
	private View tapTaxi(int id) {
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(taxiMarker(id)));
		return map.getInfoWindow().getView();
	}

	@Test
	public void mapShowsPassengerAddressAndTaxisWithinTheChosenRadius() {
		openMap();
		LatLng me = baidu(LNG, LAT);
		assertAt(me, new LatLng(BaseApplication.getInstance().latitude, BaseApplication.getInstance().longtitude));
		assertAt(me, marker(map, R.drawable.icon_track_navi_start).getPosition());
		assertEquals("北京市东城区天安门广场", text(mapView(R.id.tv_search).getRootView(), R.id.tv_search));
		assertEquals(List.of(1, 2), taxiIds());
		TaxiInfo one = (TaxiInfo) taxiMarker(1).getExtraInfo().get("info");
		assertEquals("京B10001", one.getRegistrationNO());
		assertAt(baidu(116.398744, 39.909654), taxiMarker(1).getPosition());
		assertEquals("1,2", BaseApplication.mSpf.getString("taxi_vehicleidarr", null));
		assertEquals(500, param(server.lastRequest("taxi/getTaxiList")).get("radius").getAsInt());

		touch(R.id.ll_distancefirst);
		waitFor("1 km", () -> taxiIds().equals(List.of(1, 2, 4)));
		assertEquals("1公里", text(frag.getView(), R.id.tv_km));
		touch(R.id.ll_distancesecond);
		waitFor("2 km", () -> taxiIds().equals(List.of(1, 2, 4, 5)));
		assertEquals("1,2,4,5", BaseApplication.mSpf.getString("taxi_vehicleidarr", null));
		assertNotNull(marker(map, R.drawable.icon_track_navi_start));

		// the device moves to Shanghai; the refresh button reloads around it and finds none
		setDevicePosition(121.4737, 31.2304);
		main.findViewById(R.id.title_bar_refresh).performClick();
		waitFor("empty toast", () -> "周边暂时无出租车，请稍后刷新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), taxiIds());
		assertEquals(121.4737, param(server.lastRequest("taxi/getTaxiList")).get("longitude").getAsDouble(), 1e-6);
		assertAt(baidu(121.4737, 31.2304), marker(map, R.drawable.icon_track_navi_start).getPosition());
	}
}
