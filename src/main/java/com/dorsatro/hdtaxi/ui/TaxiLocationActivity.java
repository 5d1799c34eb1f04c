/*
 * Tracks a taxi on a Baidu map for the passenger, drawing the passenger's stored position and the
 * vehicle's latest position as markers, with a panel for the driver's phone, plate and
 * reverse-geocoded address. onCreate reads the order from the intent, then a java.util.Timer posts
 * message 0 to mHandler. The handler starts a worker thread that asks the server for the vehicle's
 * coordinates, and the reply returns as message 1, which copies the first position into vdInfo and
 * redraws the map. Reverse-geocode results arrive in onGetReverseGeoCodeResult and fill the
 * address view. onDestroy stops the timer and releases the geocoder and the map.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.CallCarAll;
import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.dorsatro.map.tool.BaiDuConvert;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TaxiLocationActivity extends Activity implements
		View.OnClickListener, OnGetGeoCoderResultListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LatLng startPonit;
	Dialog dialog;
	private Result result;
	/**
	 * Holds the tracked vehicle's id, plate and latest position; each poll reads its id and
	 * overwrites its coordinates and heading.
	 */
	private TaxiInfo vdInfo = new TaxiInfo();
	public static Context mContext;
	/**
	 * Replaced by each successful poll; only its first entry is used.
	 */
	private ArrayList<CarLocationInfo> carLocationList = new ArrayList<CarLocationInfo>();
	private RelativeLayout rl_back;
	private RelativeLayout rl_close;
	private RelativeLayout rl_obtain;
	private RelativeLayout rl_obtain_phone;
	private ImageView title_close;
	private TextView obtain_phone;
	private TextView obtain_registrationNO;
	private TextView obtain_address;
	/**
	 * The driver's number from the call record, empty rather than null once showObtainInfo has
	 * run, and null when the intent carries no call record.
	 */
	private String phone;
	private GeoCoder mSearch = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_order_location);
		mContext = this;
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_obtain = (RelativeLayout) findViewById(R.id.rl_obtain);
		title_close = (ImageView) findViewById(R.id.obtain_title_close);
		rl_close = (RelativeLayout) findViewById(R.id.rl_close);
		obtain_phone = (TextView) findViewById(R.id.obtain_phone);
		obtain_registrationNO = (TextView) findViewById(R.id.obtain_registrationNO);
		obtain_address = (TextView) findViewById(R.id.obtain_address);
		rl_obtain_phone = (RelativeLayout) findViewById(R.id.rl_obtain_phone);
		rl_obtain_phone.setOnClickListener(this);
		title_close.setOnClickListener(this);
		rl_close.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.mMapView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);// 比例尺
		mMapView.showZoomControls(false);// 放大缩小地图按钮
		mMapView.removeViewAt(1);
		// Zoom level 14 is set before any marker is placed, so the later moves only change the
		// centre.
		MapStatusUpdate zoomStatus = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(zoomStatus);// 改变地图比例尺
		// Runs before getTaxiInfo, so vdInfo has no position from the intent yet and this first
		// draw uses the coordinates it was created with.
		refreshLoocation();
		// refreshLoocation checks mSearch for null because it runs before this line, while
		// showObtainInfo calls it without a check and so depends on this order.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);// 设置地址或经纬度反编码
		getTaxiInfo();
		// Timer.schedule takes milliseconds: the first poll comes after 1000, then one every
		// 10000, i.e. every ten seconds.
		timer.schedule(task, 1000, 10000); 
		// Rebuilt after getTaxiInfo so the dialog text holds the phone taken from the intent.
		chooseDialog();
		// Recentres on the passenger, so the map opens on the pickup point rather than on the taxi
		// drawn by refreshLoocation.
		getPassengerLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 关闭界面时停止定时刷新，释放地址解析和地图
		timer.cancel();
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	private void getTaxiInfo(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// A history order supplies the vehicle id and plate that every poll uses.
			HistoryOrder hd = (HistoryOrder) bundle.get("taxi_location");
			if(hd !=null){
				// The id must be a numeric string; otherwise parseInt throws NumberFormatException
				// and onCreate fails.
				int vehicleid = Integer.parseInt(hd.getVehicleID());
				vdInfo.setVehicleID(vehicleid);
				vdInfo.setRegistrationNO(hd.getRegistrationNO());
			}
			// A call record, when present, fills the driver panel independently of the history
			// order.
			CallCarAll cc = (CallCarAll) bundle.get("taxi_carcall");
			if(cc != null){
				showObtainInfo(cc);
			}
		}
	}

	/**
	 * Runs on the main thread: message 0 comes from the timer task, and 1 and 1001 from the worker
	 * thread, so all map and toast work happens here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The request goes to a new thread so a timer tick never blocks the main thread.
				getVehicleLogLatDate();
				break;
			case 1:
				if (carLocationList != null && carLocationList.size() > 0) {
					CarLocationInfo clInfo = carLocationList.get(0);
					if (clInfo != null) {
						vdInfo.setLatitude(clInfo.getLatitude());
						vdInfo.setLongitude(clInfo.getLongitude());
						vdInfo.setHeading(clInfo.getHeading());
					}
					// The redraw happens only when the list has entries, so an empty or null reply
					// keeps the old marker.
					refreshLoocation();
				}
				break;
			case 1001:
				if(msg.obj == null || "".equals((String)msg.obj)){
					Toast.makeText(mContext, "无法获取车辆定位信息", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};

	private void getVehicleLogLatDate() {
		new Thread() {
			@Override
			public void run() {
				try {
					getVehicleLogLatDateServer();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 1001;
					msg.obj = getString(R.string.network_anomalies);
					mHandler.sendMessage(msg);
				}
			}

		}.start();
	}

	private void getVehicleLogLatDateServer() {
		if (vdInfo != null) {
			// With no history order in the intent, this sends the id vdInfo was created with.
			String vehicleID = String.valueOf(vdInfo.getVehicleID());
			String respond = HttpServerApi.getVehicleListLogLat(vehicleID);
			if (respond != null) {
				result = JSONUtil.fromJson(respond, Result.class);
				if (result != null) {
					// Code 0 carries the position list; other codes forward the server message,
					// and a null or unparsable reply sends network_anomalies.
					if (result.getCode() == 0) {
						// A reply without data leaves the list null until the next one.
						if (carLocationList != null) carLocationList.clear();
						carLocationList = result
								.getData(new TypeToken<ArrayList<CarLocationInfo>>() {
								});
						mHandler.sendEmptyMessage(1);
					} else {
						Message msg = new Message();
						msg.what = 1001;
						msg.obj = result.getMsg();
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 1001;
					msg.obj = getString(R.string.network_anomalies);
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1001;
				msg.obj = getString(R.string.network_anomalies);
				mHandler.sendMessage(msg);
			}
		}
	}

	private void refreshLoocation() {
		// Clearing removes both markers, so the passenger marker is redrawn first and the taxi
		// marker added after it.
		mBaiduMap.clear();
		getPassengerLocation();
		if (vdInfo != null) {
			// The vehicle's position is GPS and is converted to Baidu coordinates; the result
			// holds longitude at index 0 and latitude at index 1, matching the argument order.
			String[] ll = BaiDuConvert.GpsToBaidu(String.valueOf(vdInfo.getLongitude()), String.valueOf(vdInfo.getLatitude()));
			// Any other length means the conversion gave no usable pair, and the taxi marker is
			// skipped for this round.
			if (ll.length == 2) {
				LatLng latLng = new LatLng(Double.parseDouble(ll[1]),
						Double.parseDouble(ll[0]));
				if (mSearch != null) {
					// Each redraw also asks for the taxi's address, which
					// onGetReverseGeoCodeResult writes into obtain_address.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
				}
				MapStatusUpdate centerStatus = MapStatusUpdateFactory.newLatLng(latLng);
				// Centring on the taxi after getPassengerLocation has centred on the passenger
				// leaves the taxi in view.
				mBaiduMap.setMapStatus(centerStatus);
				mBaiduMap.animateMapStatus(centerStatus);
				OverlayOptions startOverlay = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_map)).anchor(0.5f, 0.5f);
				mBaiduMap.addOverlay(startOverlay);
			}
		}
	}

	private void getPassengerLocation() {// 定位乘车点
		// Uses the position kept on BaseApplication, not a fresh fix, so the passenger marker
		// moves only when that stored value changes.
		double currentLat = BaseApplication.getInstance().latitude;
		double currentLong = BaseApplication.getInstance().longtitude;
		startPonit = new LatLng(currentLat, currentLong);
		MapStatusUpdate centerStatus = MapStatusUpdateFactory.newLatLng(new LatLng(currentLat, currentLong));
		mBaiduMap.setMapStatus(centerStatus);
		mBaiduMap.animateMapStatus(centerStatus);
		OverlayOptions startOverlay = new MarkerOptions().position(startPonit).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_track_navi_start)).anchor(0.5f, 0.5f);
		mBaiduMap.addOverlay(startOverlay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			CommonUtils.finishActivity((Activity) mContext);
			break;
		case R.id.rl_obtain_phone:// 获取司机电话
			// A blank or missing number never opens the call dialog.
			if (phone != null && !"".equals(phone.trim())) {
				dialog.show();
			}
			break;
		case R.id.rl_close:
			rl_obtain.setVisibility(View.GONE);
			break;
		case R.id.obtain_title_close:
			rl_obtain.setVisibility(View.GONE);
			break;
		// The dialog's buttons share this listener; ACTION_DIAL opens the dialer with the number
		// filled in without placing the call.
		case R.id.dialog_button_ok: // 拨打电话
			Uri uri = Uri.parse("tel:" + phone);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			dialog.cancel(); // 拨打电话后隐藏选择电话画面
			break;
		case R.id.dialog_button_cancel:
			dialog.cancel();
		default:
			break;
		}
	}

	
	private void showObtainInfo(CallCarAll cc){
		rl_obtain.setVisibility(View.VISIBLE);
		// phone is kept non-null for the check in onClick, while the view shows the raw value.
		phone = cc.getDriverPhoneNO() == null ? "" : cc.getDriverPhoneNO();
		obtain_phone.setText(cc.getDriverPhoneNO());
		obtain_registrationNO.setText(cc.getRegistrationNO());
		// Both coordinates must be numeric strings. They are GPS (as refreshLoocation treats the
		// taxi's position), so they are converted to Baidu coordinates for the geocoder.
		String[] bd = BaiDuConvert.GpsToBaidu(cc.getLongitude(), cc.getLatitude());
		LatLng adress = new LatLng(Double.parseDouble(bd[1]), Double.parseDouble(bd[0]));
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(adress));
		// Rebuilt so the confirmation text includes the number just set.
		chooseDialog();
	}
	
	/**
	 * One timer per activity; once onDestroy cancels it, it cannot be scheduled again.
	 */
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		public void run() {
			// Only posts to mHandler, because a TimerTask runs on the timer's own thread.
			Message message = new Message();
			message.what = 0;
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Forward geocoding is never requested here, so this callback has nothing to do.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A failed lookup shows a toast but leaves the previous address in place.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(mContext, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		} else {
			String address = result.getAddress();
			obtain_address.setText(address);
		}
	}

	private void chooseDialog() {
		// Built on mContext, the static reference set to this activity in onCreate.
		dialog = new Dialog(mContext, R.style.ChooseDialog);
		dialog.setContentView(R.layout.dialog_choose);
		Button dialog_button_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) dialog.findViewById(R.id.dialog_content);
		dialog_title.setText("拨打电话提示");
		dialog_content.setText("确认拨打" + phone + "电话？");
		dialog_button_cancel.setOnClickListener(this);
		dialog_button_ok.setOnClickListener(this);
	}
}
