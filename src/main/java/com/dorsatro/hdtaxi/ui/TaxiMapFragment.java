/*
 * Shows the passenger's position and nearby taxis on a Baidu map, lets the user pick a search
 * radius and pickup address, and sends a "call any nearby car" request. Taxi lookups and the call
 * request run on worker threads that convert the map center to GPS, call HttpServerApi and post
 * the outcome to mHandler, which draws markers, shows toasts and reacts to call results. The
 * handler is also registered with CommonUtils and MainViewPagerActivity, so messages such as 1003
 * and HANDLER_REFRESH arrive from outside this class. CommonUtils.vdList is the shared list of
 * nearby taxis: getTaxiList replaces it, the broadcast receiver updates positions in it, and a
 * 60-second timer redraws markers from it. onCreateView must run before the timer or handler
 * messages fire, since they use mMapView, mBaiduMap and the views.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.CallCarAll;
import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.SuggestAddress;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.dorsatro.hdtaxi.view.TasksCompletedView;
import com.dorsatro.hdtaxi.widget.CToast;
import com.dorsatro.map.tool.BaiDuConvert;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 出租车地图
 */
public class TaxiMapFragment extends Fragment implements View.OnTouchListener {
	private static final int X_OFFSET = 10;
	/**
	 * Pixel shift applied to a marker's screen point before the info window is placed; negative
	 * moves it up because screen y grows downward.
	 */
	private static final int Y_OFFSET = -2;

	private MapView mMapView;
	private TextView tv_search; // 搜索框
	private Button bt_call; // 一键叫车按钮
	private TasksCompletedView mTasksView; // 倒计时
	private LinearLayout topViewLL;
	private LinearLayout topswitchLL;
	private ImageView topswitchIv;

	private LinearLayout ll_distancefirst;
	private LinearLayout ll_distancesecond;
	private LinearLayout ll_distancehundred;
	private TextView tv_km;

	private Context mContext;

	private BaiduMap mBaiduMap;
	Dialog callDialog;
	Dialog callOneDialog;

	/**
	 * Confirmation dialog for the broadcast call, built in onCreate and shown by the call button.
	 */
	public Dialog isCallDialog;
	/**
	 * Countdown of 36 s with one tick per second that locks the call button and drives mTasksView
	 * while a broadcast call is pending.
	 */
	private TimeCount time;

	/**
	 * Written by whichever worker thread (taxi list or call request) finished last.
	 */
	private Result result = null; // 接口调用返回结果
	private InfoWindow infoWindow = null; // 标记Marker

	// 地图缩放标记
	private float ZOOM_LEVEL_PROVINCE = 6.47f;
	private float ZOOM_LEVEL_CITY = 7.5f;
	private float ZOOM_MAX_LEVEL = 18.5f;

	// 乘客起点
	private String startAddress = ""; // 乘客起点地址,地图中央的位置

	private LatLng startPonit;

	/**
	 * Baidu-coordinate center used for lookups and calls; set to the device position by
	 * refreshLoocation or to a searched address by onActivityResult, and converted to GPS before
	 * each request.
	 */
	private double longitude;
	private double latitude;

	/**
	 * Search radius in meters; the touch handler sets it to 500, 1000 or 2000.
	 */
	private int radius = 500; // 周边出租车搜索半径
	private LatLng endPoint;
	/**
	 * Read once when the fragment object is constructed, so a later change to the stored user name
	 * is not seen.
	 */
	private String phoneNO = BaseApplication.mSpf.getString(
			Constant.UserInfo.USERNAME, "");

	/**
	 * Tracks whether the radius panel is open; scrol_end records the last touch on the switch so
	 * the delayed auto-hide can tell how long ago it was.
	 */
	private boolean isLeftViewShowing = false;
	private long scrol_end = 0;
	private long scrol_now = 0;

	/**
	 * 出租车广播接收器
	 */
	private TaxiLocationReceiver taxiLocationReceiver = null;
	/**
	 * Makes the "tap a car to call it" hint appear only on the first non-empty taxi list of this
	 * fragment instance.
	 */
	private Boolean isFirst = true;

	/**
	 * True from a successful broadcast call until its outcome arrives, letting case 1003 tell a
	 * broadcast call from a call to one chosen car.
	 */
	Boolean callFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity serves as context for the receiver, dialogs and toasts, so this
		// needs the fragment to be attached.
		this.mContext = getActivity();

		taxiLocationReceiver = new TaxiLocationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.hdtaxi.receiver");
		// The receiver is registered here and unregistered in onDestroy, so the two must stay
		// paired.
		intentFilter.setPriority(1000);
		mContext.registerReceiver(taxiLocationReceiver, intentFilter);

		// 36000 ms total with a 1000 ms interval gives about 36 ticks.
		time = new TimeCount(36000, 1000);
		// Hands mHandler to outside code so call results (1003) and refresh requests reach this
		// fragment.
		CommonUtils.bindCallCarMapData(mHandler);
		MainViewPagerActivity.bindRefreshHandler(mHandler);

		// Built in onCreate because bt_call's listener in onCreateView shows this dialog.
		isCallCarDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapView must be told of lifecycle changes for the map to pause and resume drawing.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// 停止定时刷新，注销出租车广播接收器，释放地图
		timer.cancel();
		mContext.unregisterReceiver(taxiLocationReceiver);
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_taxi_location, container,
				false);
		mMapView = (MapView) view.findViewById(R.id.mMapView);
		tv_search = (TextView) view.findViewById(R.id.tv_search);
		bt_call = (Button) view.findViewById(R.id.bt_call);

		ll_distancefirst = (LinearLayout) view
				.findViewById(R.id.ll_distancefirst);
		ll_distancesecond = (LinearLayout) view
				.findViewById(R.id.ll_distancesecond);
		ll_distancehundred = (LinearLayout) view
				.findViewById(R.id.ll_distancehundred);
		topViewLL = (LinearLayout) view.findViewById(R.id.topViewLL);
		topswitchLL = (LinearLayout) view.findViewById(R.id.topswitchLL);
		topswitchIv = (ImageView) view.findViewById(R.id.topswitchIv);

		mTasksView = (TasksCompletedView) view.findViewById(R.id.tasks_view);
		mTasksView.setVisibility(View.GONE);

		tv_km = (TextView) view.findViewById(R.id.tv_km);
		tv_km.setText("500米");
		tv_km.setTextColor(Color.rgb(0x11, 0xd9, 0x07));

		ll_distancefirst.setOnTouchListener(this);
		ll_distancesecond.setOnTouchListener(this);
		ll_distancehundred.setOnTouchListener(this);
		topswitchLL.setOnTouchListener(this);
		topViewLL.setOnTouchListener(this);
		startAnim(topswitchIv);

		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);
		// Drops the MapView's child at index 1; the index depends on the SDK's own view layout.
		mMapView.removeViewAt(1);
		// 地图缩放级别
		MapStatusUpdate zoomStatus = MapStatusUpdateFactory.zoomTo(14f);
		// 设置地图缩放等级
		mBaiduMap.setMapStatus(zoomStatus);

		// Needs mBaiduMap and tv_search set above, since it clears the map and writes the address.
		refreshLoocation();

		// 开启定时器,每隔60秒钟刷新一次地图
		timer.schedule(task, 2000, 60000); // 延迟2000ms，循环间隔60000ms

		// 周边地图气泡点击事件
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			// Kept in a field so the pop-up click listener below sends the taxi of the marker most
			// recently clicked.
			TaxiInfo ti = new TaxiInfo();

			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle b = marker.getExtraInfo();
				// Markers without extra data, such as the start marker, return false so the map
				// handles the click itself.
				if (b == null || "".equals(b))
					return false;
				mBaiduMap.hideInfoWindow();

				// 获得marker中的数据
				ti = (TaxiInfo) marker.getExtraInfo().get("info");

				View view = LayoutInflater.from(mContext).inflate(
						R.layout.activity_taximap_pop, null);// 获取InfoWindow气泡对象
				RelativeLayout rl_pop = (RelativeLayout) view
						.findViewById(R.id.rl_pop);
				TextView tv_registration = (TextView) view
						.findViewById(R.id.tv_registration);
				TextView tv_credit = (TextView) view
						.findViewById(R.id.tv_credit);
				ImageView level1 = (ImageView) view
						.findViewById(R.id.iv_level_1);
				ImageView level2 = (ImageView) view
						.findViewById(R.id.iv_level_2);
				ImageView level3 = (ImageView) view
						.findViewById(R.id.iv_level_3);
				ImageView level4 = (ImageView) view
						.findViewById(R.id.iv_level_4);
				ImageView level5 = (ImageView) view
						.findViewById(R.id.iv_level_5);
				ImageView[] levelS = { level1, level2, level3, level4, level5 };
				// Lights the first getStarLevel() of the five star images.
				for (int i = 0; i < ti.getStarLevel(); i++) {
					levelS[i].setBackgroundResource(R.drawable.icon_evaluate_hl);
				}
				String credit = ti.getCredit();
				if (!"".equals(credit) && credit != null) {
					// Keeps the first three characters, so "4.567" shows as "4.5分"; null or empty
					// shows "0分".
					if (3 < credit.length()) {
						credit = credit.substring(0, 3);
					}
					tv_credit.setText(credit + "分");
				} else {
					tv_credit.setText("0分");
				}
				tv_registration.setText(ti.getRegistrationNO());

				// 将marker所在的经纬度的信息转化成屏幕上的坐标
				LatLng ll = marker.getPosition();
				// Converts to screen pixels, moves by Y_OFFSET and converts back, so the window
				// sits slightly above the marker at any zoom.
				Point p = mBaiduMap.getProjection().toScreenLocation(ll);
				p.y += Y_OFFSET;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
				// 创建InfoWindow
				InfoWindow infoWindow = new InfoWindow(view, llInfo, -1);
				mBaiduMap.showInfoWindow(infoWindow);// 显示InfoWindow

				// 使按钮显示在地图正中央
				MapStatusUpdate centerStatus = MapStatusUpdateFactory
						.newLatLng(ll);
				mBaiduMap.setMapStatus(centerStatus);

				rl_pop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent deIntent = new Intent(mContext,
								TaxiDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("taxi_detail", ti);
						bundle.putString("taxi_address", tv_search.getText()
								.toString().trim());
						bundle.putInt("taxi_radius", radius);

						// Sends the search center as GPS; if conversion does not give two values
						// the coordinates are left out of the bundle.
						Double gpsLocation[] = BaiDuConvert.BaiduToGps(
								longitude, latitude);
						if (gpsLocation.length == 2) {
							bundle.putDouble("taxi_lon", gpsLocation[0]);
							bundle.putDouble("taxi_lat", gpsLocation[1]);
						}

						deIntent.putExtras(bundle);

						CommonUtils.startActivity((Activity) mContext,
								deIntent);
					}
				});
				return true;
			}
		});

		// 地图点击事件
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();// 隐藏InfoWindow
			}

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
		});

		tv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, TaxiAddressActivity.class);
				// Request code 101 is handled in onActivityResult as an address search result.
				CommonUtils.startActivityForResult((Activity) mContext, intent,
						101);
			}
		});

		bt_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCallDialog.show();
			}
		});

		// Fetches taxis for the initial 500 m radius around the device position just drawn.
		getTaxiList();
		return view;
	}

	/**
	 * Builds a comma-separated ID string and saves it in shared preferences: IDs 12 and 34 give
	 * "12,34," and the trailing comma is cut to "12,34"; an empty list stores "".
	 */
	private void saveVehicleID(List<TaxiInfo> vdList) {
		String vehicleIDArr = "";
		for (int i = 0; i < vdList.size(); i++) {
			// Reads from CommonUtils.vdList by index of vdList; the only caller passes that same
			// list.
			TaxiInfo vdInfo = CommonUtils.vdList.get(i);
			vehicleIDArr += vdInfo.getVehicleID() + ",";
		}
		if (!"".equals(vehicleIDArr)) {
			vehicleIDArr = vehicleIDArr
					.substring(0, vehicleIDArr.length() - 1);
		}
		BaseApplication.mSpf.edit()
				.putString("taxi_vehicleidarr", vehicleIDArr).commit();
	}

	/*
	 * 中央气泡点中心点不变（广播接收器传进来的位置），刷新周边的出租车图标
	 */
	private void refreshMap() {
		refreshLoocation();

		// No network fetch: markers are redrawn from vdList, whose positions the broadcast
		// receiver keeps current.
		for (int i = 0; i < CommonUtils.vdList.size(); i++) {
			TaxiInfo vdInfo = CommonUtils.vdList.get(i);
			// 进行转换
			String[] mapArr = BaiDuConvert.GpsToBaidu(
					String.valueOf(vdInfo.getLongitude()),
					String.valueOf(vdInfo.getLatitude()));
			if (mapArr.length == 2) {
				// new 一个坐标点
				LatLng latLng = new LatLng(Double.parseDouble(mapArr[1]),
						Double.parseDouble(mapArr[0]));
				MarkerOptions overlay = new MarkerOptions().position(latLng)
						.anchor(0.5f, 0.5f);
				overlay.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_taxi_map));
				// 添加数据
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", vdInfo);
				overlay.extraInfo(bundle);
				mBaiduMap.addOverlay(overlay);
			}
		}
	}

	/**
	 * 重新显示定位数据，在地图的显示中部位置显示一个小气泡
	 * 
	 * @description 重新定位到当前位置
	 */
	private void refreshLoocation() {
		// 清空覆盖物,包括气泡
		mBaiduMap.clear();
		// Reads the device position and address from BaseApplication, overwriting any searched
		// address and its coordinates.
		double currentLat = ((BaseApplication) getActivity().getApplication()).latitude;
		double currentLong = ((BaseApplication) getActivity().getApplication()).longtitude;

		startPonit = new LatLng(currentLat, currentLong);
		startAddress = ((BaseApplication) getActivity().getApplication()).address;

		longitude = currentLong;
		latitude = currentLat;

		// Shared with other screens as the passenger's pickup address.
		CommonUtils.passengerAdress = startAddress;
		tv_search.setText(startAddress);

		// 使按钮显示在地图中央
		MapStatusUpdate centerStatus = MapStatusUpdateFactory
				.newLatLng(new LatLng(currentLat, currentLong));
		// Set at once, then animated, so the map is centered even before the animation runs.
		mBaiduMap.setMapStatus(centerStatus);
		// 动画效果移动地图
		mBaiduMap.animateMapStatus(centerStatus);

		// 绘制起点图标
		OverlayOptions startOverlay = new MarkerOptions()
				.position(startPonit)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_track_navi_start))
				.anchor(0.5f, 0.5f);
		// Drawn after clear(), so this start marker is the only overlay until taxi markers are
		// added.
		mBaiduMap.addOverlay(startOverlay);
	}

	@Override
	public boolean onTouch(View v, MotionEvent arg1) {
		// Returns false for every view, so the touch is not consumed.
		switch (v.getId()) {
		case R.id.topViewLL:
			if (isLeftViewShowing) {
				dismissTopView();
			}
			break;
		case R.id.ll_distancesecond: // 2公里
			// Each radius choice resets the center to the device position before fetching, so a
			// searched address is dropped; markers are redrawn on the cleared map by handler case
			// 0.
			refreshLoocation();
			radius = 2000;
			tv_km.setText("2公里");
			tv_km.setTextColor(Color.rgb(0x22, 0x43, 0xf4));

			getTaxiList();
			break;
		case R.id.ll_distancefirst: // 1公里
			refreshLoocation();
			radius = 1000;
			tv_km.setText("1公里");
			tv_km.setTextColor(Color.rgb(0xf8, 0xda, 0x29));

			getTaxiList();
			break;
		case R.id.ll_distancehundred: // 500米
			refreshLoocation();
			radius = 500;
			tv_km.setText("500米");
			tv_km.setTextColor(Color.rgb(0x11, 0xd9, 0x07));

			getTaxiList();
			break;
		case R.id.topswitchLL:
			showTopView();
			// Each touch moves scrol_end; the check 5000 ms later hides the panel only if over
			// 2100 ms have passed since the latest touch and it is still open.
			scrol_end = System.currentTimeMillis();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scrol_now = System.currentTimeMillis();
					if (scrol_now - scrol_end > 2100 && isLeftViewShowing) {
						dismissTopView();
					}
				}
			}, 5000);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 搜索地址
		if (requestCode == 101) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					SuggestAddress address = (SuggestAddress) bundle
							.get("taxi_address");
					tv_search.setText(address.getName());
					// Only stores the new center; nothing is refetched here, and getTaxiList or
					// callCarAll use it next unless a radius touch or refresh resets it.
					longitude = Double.parseDouble(address.getLocation()
							.getLng());
					latitude = Double.parseDouble(address.getLocation()
							.getLat());
				}
				break;
			default:
				break;
			}
		}
		// 从行程界面返回
		if (requestCode == 102) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// Both OK and cancel from the trip screen redraw markers from the current list.
				refreshMap();
				break;
			case Activity.RESULT_CANCELED:
				refreshMap();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Updates position and heading of matching taxis in vdList in place; markers move only on the
	 * next refreshMap.
	 */
	public class TaxiLocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				ArrayList<CarLocationInfo> list = bundle.getParcelableArrayList("taxi_location");
				if (list.size() > 0) {
					for (int i = 0; i < CommonUtils.vdList.size(); i++) {
						TaxiInfo vdInfo = CommonUtils.vdList.get(i);
						for (int j = 0; j < list.size(); j++) {
							CarLocationInfo clInfo = list.get(j);
							// Stops at the first broadcast entry matching this vehicle.
							if (clInfo.getVehicleID() == vdInfo.getVehicleID()) {
								vdInfo.setLatitude(clInfo.getLatitude());
								vdInfo.setLongitude(clInfo.getLongitude());
								vdInfo.setHeading(clInfo.getHeading());
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取周边出租车列表（初始化）
	 */
	private void getTaxiList() {
		// The loading dialog is shown on the main thread; the network call runs on a new thread
		// and results reach the UI only through mHandler.
		CommonUtils.showLoadingDialog(mContext, "正在加载数据");
		new Thread() {
			@Override
			public void run() {
				Double[] mapArr = BaiDuConvert.BaiduToGps(longitude, latitude);
				if (mapArr.length == 2) {
					String respond = HttpServerApi.getTaxiList(mapArr[0],
							mapArr[1], radius);
					if (respond != null) {
						result = JSONUtil.fromJson(respond, Result.class);
						if (result != null) {
							// Code 0 means success: vdList is replaced and message 0 draws
							// markers; other codes send 1001 with the server's message, and a null
							// response or parse failure sends 1001 with the network error text.
							if (result.getCode() == 0) {
								// 获取在线车辆List
								CommonUtils.vdList.clear();
								CommonUtils.vdList = result
										.getData(new TypeToken<ArrayList<TaxiInfo>>() {
										});
								mHandler.sendEmptyMessage(0);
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
					CommonUtils.dismissLoadingDialog();
				}
			}
		}.start();
	}

	/**
	 * 一键用车
	 */
	private void callCarAll() {
		CommonUtils.showLoadingDialog(mContext, "正在下发用车请求");
		new Thread() {
			@Override
			public void run() {
				Double[] mapArr = BaiDuConvert.BaiduToGps(longitude, latitude);
				if (mapArr.length == 2) {
					// Sends the GPS center, radius, user name and the address shown in the search
					// box; success posts message 1.
					String respond = HttpServerApi.callCarAll(mapArr[0],
							mapArr[1], radius, phoneNO, tv_search.getText()
									.toString().trim());
					if (respond != null) {
						result = JSONUtil.fromJson(respond, Result.class);
						if (result != null) {
							if (result.getCode() == 0) {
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
					CommonUtils.dismissLoadingDialog();
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread and is the single place where worker-thread results touch the map
	 * and views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 第一次进入界面需要注意事件
				if (CommonUtils.vdList.size() > 0) {
					// 保存周边车辆的车id
					saveVehicleID(CommonUtils.vdList);
					if (isFirst) {
						isFirst = false;
						CToast.makeText(mContext, "单击车辆，可就近指定召车", 10000).show();
					}
				}

				// 搜索半径内无出租车提示
				if (CommonUtils.vdList.size() < 1) {
					Toast.makeText(mContext, "周边暂时无出租车，请稍后刷新", Toast.LENGTH_LONG)
							.show();
				}

				for (int i = 0; i < CommonUtils.vdList.size(); i++) {
					TaxiInfo vdInfo = CommonUtils.vdList.get(i);
					// 进行转换
					String[] mapArr = BaiDuConvert.GpsToBaidu(
							String.valueOf(vdInfo.getLongitude()),
							String.valueOf(vdInfo.getLatitude()));
					if (mapArr.length == 2) {
						// new 一个坐标点
						LatLng latLng = new LatLng(Double
								.parseDouble(mapArr[1]), Double
								.parseDouble(mapArr[0]));
						MarkerOptions overlay = new MarkerOptions()
								.position(latLng).anchor(0.5f, 0.5f);
						overlay.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_taxi_map));
						// 添加数据
						Bundle bundle = new Bundle();
						bundle.putSerializable("info", vdInfo);
						overlay.extraInfo(bundle);
						mBaiduMap.addOverlay(overlay);
					}
				}
				break;
			case 1:
				Toast.makeText(mContext, "用车请求下发成功", Toast.LENGTH_LONG)
						.show();

				// 一键电召车辆倒计时控制逻辑
				bt_call.setBackgroundResource(R.drawable.btn_taxi_call_no);
				time.start();
				callFlag = true;
				break;
			case 3:
				// Timer tick every 60 s: refreshMap clears and redraws the start marker and taxi
				// markers.
				BaseApplication.getInstance().updateListener();
				// 清空覆盖气泡
				refreshMap();
				break;
			case 1001:
				// Falls back to a fixed "cannot get vehicle info" text when the message is null or
				// empty.
				if (msg.obj != null && !"".equals((String) msg.obj)) {
					Toast.makeText(mContext, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "无法获取车辆信息", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 1003:
				CallCarAll callcar = (CallCarAll) msg.obj;
				if (callcar != null) {
					// Fills in driver details from vdList before the state is checked.
					changeCarInfo(callcar);
					// State -1 is handled as a failed call: a broadcast call shows the failure
					// dialog and resets the countdown; otherwise the detail screen, or this
					// fragment if that screen is gone and detailFlag is set, shows the chosen-car
					// failure dialog.
					if (callcar.getState() == -1) {
						if (callFlag) {
							// 一键电招呼叫失败提示对话框。
							callCarAllDialog();
							callDialog.show();
							// onFinish is called directly to restore the button at once, then
							// cancel stops further ticks.
							time.onFinish();
							time.cancel();
						} else {
							if (TaxiDetailActivity.instance != null) {
								TaxiDetailActivity detail = new TaxiDetailActivity();
								detail.callCarOneDialog();
								detail.callDialog.show();
								TaxiDetailActivity.time.onFinish();
								TaxiDetailActivity.time.cancel();
							} else {
								// 指定召车呼叫失败提示对话框
								if (TaxiDetailActivity.detailFlag) {
									callCarOneDialog();
									callOneDialog.show();
									TaxiDetailActivity.detailFlag = false;
								}
							}
						}
					} else {
						// Any other state closes an open trip screen and opens a new one with the
						// assigned car and call result.
						if (TaxiLocationActivity.mContext != null)
							((Activity) TaxiLocationActivity.mContext).finish();
						HistoryOrder hoderinfo = new HistoryOrder();
						hoderinfo
								.setVehicleID(callcar.getVehicleID() + "");
						hoderinfo.setRegistrationNO(callcar.getRegistrationNO());
						Intent intent = new Intent(mContext,
								TaxiLocationActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("taxi_location", hoderinfo);
						bundle.putSerializable("taxi_carcall", callcar);
						intent.putExtras(bundle);

						for (int i = 0; i < CommonUtils.vdList.size(); i++) {
							// Takes the accepted car out of the nearby list so it is not drawn as
							// available.
							if (CommonUtils.vdList.get(i).getVehicleID() == callcar
									.getVehicleID()) {
								CommonUtils.vdList.remove(i);
							}
						}

						// Request code 102 returns to onActivityResult, which redraws the map.
						TaxiMapFragment.this.startActivityForResult(intent,
								102);

						// 一键电招行程开始关闭出租车详情界面。
						if (TaxiDetailActivity.instance != null) {
							TaxiDetailActivity.instance.finish();// 当行程开始时结束
																	// 出租车的 Activity
							TaxiDetailActivity.instance
									.overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_right);
							TaxiDetailActivity.instance = null;
						} else {
							// 关闭一键呼叫倒计时。
							time.onFinish();
							time.cancel();
						}
					}
					// Cleared after every 1003 result, whether failed or not.
					callFlag = false;
				}
				break;
			case MainViewPagerActivity.HANDLER_REFRESH:
				// Outside refresh request: recenters on the device and refetches taxis.
				refreshLoocation();
				getTaxiList();
				break;
			default:
				break;
			}
		}
	};

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Posts to mHandler so the map redraw runs on the main thread, not the Timer thread.
			Message message = new Message();
			message.what = 3;
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Bobs the view 4 px up and down, reversing every 500 ms without end.
	 */
	private void startAnim(View view) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, -4, 4);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(500);
		view.setAnimation(anim);
		anim.start();
	}

	/**
	 * Slides the panel up by its own height; when done it hides the panel and shows the bobbing
	 * switch again.
	 */
	private void dismissTopView() {
		isLeftViewShowing = false;
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topViewLL.setVisibility(View.GONE);
				topswitchLL.setVisibility(View.VISIBLE);
				startAnim(topswitchIv);
			}
		});
		topViewLL.startAnimation(translateAnimation);
	}

	private void showTopView() {
		isLeftViewShowing = true;
		// Slides the panel down from one height above; fillAfter keeps it at rest where the
		// animation ends.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);

		topViewLL.startAnimation(translateAnimation);
		topViewLL.setVisibility(View.VISIBLE);
		topswitchLL.setVisibility(View.GONE);
		stopAnim(topswitchIv);
	}

	/**
	 * Cancels the bobbing only if an animation is set and has started.
	 */
	private void stopAnim(View view) {
		Animation anim = view.getAnimation();
		if (anim != null && anim.hasStarted()) {
			anim.cancel();
		}
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) { // 参数依次为总时长,和计时的时间间隔
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			bt_call.setClickable(true);
			bt_call.setBackgroundResource(R.drawable.btn_taxi_call);
			mTasksView.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			bt_call.setClickable(false);
			mTasksView.setVisibility(View.VISIBLE);
			// Shows whole seconds left, truncated: 35400 ms shows 35.
			mTasksView.setProgress(millisUntilFinished / 1000);
		}
	}

	/**
	 * 接单后用周边车辆列表中的信息补全召车结果
	 * 
	 * @param callcar
	 */
	private void changeCarInfo(CallCarAll callcar) {
		// Only accepted calls (state 2) are filled in; other states return unchanged.
		int state = callcar.getState();
		int vehicleID = callcar.getVehicleID();
		if ("".equals(vehicleID) || state != 2)
			return;

		for (int i = 0; i < CommonUtils.vdList.size(); i++) {
			TaxiInfo taxiInfo = CommonUtils.vdList.get(i);
			// Copies phone, plate, position and driver ID from the matching nearby taxi; with no
			// match the call result keeps its own values.
			if (taxiInfo.getVehicleID() == vehicleID) {
				callcar.setDriverPhoneNO(taxiInfo.getPhoneNO());
				callcar.setRegistrationNO(taxiInfo.getRegistrationNO());
				callcar.setLongitude(taxiInfo.getLongitude() + "");
				callcar.setLatitude(taxiInfo.getLatitude() + "");
				callcar.setDriverID(taxiInfo.getDriverID() + "");
			}
		}
	}

	// 一键电招警告对话框 CallCarAll
	public void callCarAllDialog() {
		// Builds a new dialog each time, with only an OK button; the caller must show it.
		callDialog = new Dialog(mContext, R.style.ChooseDialog);
		callDialog.setContentView(R.layout.dialog_choose);

		Button dialog_button_ok = (Button) callDialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) callDialog
				.findViewById(R.id.dialog_button_cancel);
		dialog_button_cancel.setVisibility(View.GONE);

		TextView dialog_title = (TextView) callDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) callDialog
				.findViewById(R.id.dialog_content);
		dialog_title.setText("一键召车提示");
		dialog_content.setText("召车请求无司机响应,订单取消");

		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callDialog.cancel();
			}
		});
	}

	// 一键指定招车警告对话框 CallCarOne
	public void callCarOneDialog() {
		// Same single-button layout as the broadcast failure dialog but with the chosen-car title;
		// callers show it after building.
		callOneDialog = new Dialog(mContext, R.style.ChooseDialog);
		callOneDialog.setContentView(R.layout.dialog_choose);

		Button dialog_button_ok = (Button) callOneDialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) callOneDialog
				.findViewById(R.id.dialog_button_cancel);
		dialog_button_cancel.setVisibility(View.GONE);

		TextView dialog_title = (TextView) callOneDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) callOneDialog
				.findViewById(R.id.dialog_content);
		dialog_title.setText("指定召车提示");
		dialog_content.setText("召车请求无司机响应,订单取消");

		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callOneDialog.cancel();
			}
		});
	}

	/**
	 * 一键电招询问对话框
	 */
	private void isCallCarDialog() {
		isCallDialog = new Dialog(mContext, R.style.ChooseDialog);
		isCallDialog.setContentView(R.layout.dialog_choose);

		Button dialog_button_ok = (Button) isCallDialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) isCallDialog
				.findViewById(R.id.dialog_button_cancel);

		TextView dialog_title = (TextView) isCallDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) isCallDialog
				.findViewById(R.id.dialog_content);
		dialog_title.setText("一键电召提示");
		dialog_content.setText("您是否确定招车？");

		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the box's address as the pickup address before the call request starts.
				CommonUtils.passengerAdress = tv_search.getText().toString()
						.trim();
				callCarAll();
				isCallDialog.cancel();
			}
		});
		dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCallDialog.cancel();
			}
		});
	}
}
