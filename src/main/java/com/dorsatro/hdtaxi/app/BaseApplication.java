/*
 * Holds app-wide state: the preferences store, the logged-in user, and the passenger's position in
 * map coordinates with its reverse-geocoded address. onCreate publishes the instance, opens the
 * preferences and creates the geocoder before calling updateListener, so the geocoder exists
 * before the first fix arrives. Each fix, whether from the listener or a last-known location, goes
 * through setLocation. setLocation converts the fix, stores latitude and longtitude, and asks the
 * geocoder for an address. address changes only when that lookup succeeds.
 */
package com.dorsatro.hdtaxi.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.map.tool.BaiDuConvert;

public class BaseApplication extends Application {
	/**
	 * Static helpers elsewhere read this store; it is null until onCreate runs, so reading it
	 * earlier throws.
	 */
	public static SharedPreferences mSpf;
	/** 当前登录用户 */
	public static User user;
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static BaseApplication instance;

	/** 乘客位置（百度坐标）与地址 */
	public double latitude;
	public double longtitude;
	/**
	 * Starts empty and keeps the last successful lookup, so a failed lookup leaves the previous
	 * address in place.
	 */
	public String address = "";

	private LocationManager locationManager;
	private GeoCoder geoCoder;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mSpf = getSharedPreferences("hdtaxi", Context.MODE_PRIVATE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					address = result.getAddress();
				}
			}
		});
		updateListener();
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public static String getAppVersionName(Context context) {
		try {
			// Returns the manifest versionName, or the empty string when the package cannot be
			// found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 登录应答中的用户成为当前用户，其 uid 与 auth 存入偏好设置供请求使用 */
	public static void setUser(User loginUser) {
		// The static field is set first and commit then writes the preferences synchronously; a
		// null loginUser throws on getUid after user has already been replaced.
		user = loginUser;
		mSpf.edit().putInt(Constant.UserInfo.U_ID, loginUser.getUid())
				.putString(Constant.UserInfo.AUTH, loginUser.getAuth()).commit();
	}

	/** 重新注册定位监听，并取最近一次定位 */
	public void updateListener() {
		try {
			// Removing first means a repeated call starts again from a clean registration.
			locationManager.removeUpdates(locationListener);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					// Asks for updates at most once every 60000 ms (one minute) with no minimum
					// distance. When both providers are enabled, both feed the same listener, and
					// the network last-known fix, read second, overwrites the GPS one.
					locationManager.requestLocationUpdates(provider, 60000, 0, locationListener);
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						setLocation(last);
					}
				}
			}
		} catch (SecurityException e) {
			// Without permission, registration stops at the failing call and the position keeps
			// its last value, which is 0, 0 before any fix.
			Log.e(Constant.TAG, "no location permission", e);
		}
	}

	/** GPS 坐标转为百度坐标，并反查地址 */
	private void setLocation(Location location) {
		// The result is read as longitude then latitude, the same order as the arguments.
		String[] baidu = BaiDuConvert.GpsToBaidu(String.valueOf(location.getLongitude()),
				String.valueOf(location.getLatitude()));
		longtitude = Double.parseDouble(baidu[0]);
		latitude = Double.parseDouble(baidu[1]);
		// The lookup is asynchronous; its answer arrives in the listener set in onCreate.
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longtitude)));
	}
}
