/*
 * Polls the server for vehicle positions and broadcasts them. start schedules a task on a daemon
 * Timer that posts message 1 to a Handler, first after 30 s and then every 10 s. Each message
 * starts a thread that reads the vehicle IDs from preferences, fetches and parses the positions,
 * and sends them in an ordered broadcast. A cancelled Timer cannot take new tasks, so calling
 * start after stop throws; restart builds a new Timer first.
 */
package com.dorsatro.hdtaxi.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateTimer {
	private static final String Tag = "UpdateTimer";
	private Context context;
	private Timer timer;
	private ArrayList<CarLocationInfo> carLocationList = new ArrayList<CarLocationInfo>();
	private Result result;

	public UpdateTimer(Context context) {
		this.context = context;
		// As a daemon, the timer thread does not keep the process alive.
		timer = new Timer(true);
	}

	/** 执行任务 */
	public void start() {
		Log.i(Tag, "\u5b9a\u65f6\u5668\u542f\u52a8");
		vehicleLogLatStart();
	}

	/** 重新启动定时器 */
	public void restart() {
		timer.cancel();
		timer = new Timer(true);
		start();
	}

	/** 停止定时器 */
	public void stop() {
		Log.i(Tag, "\u5b9a\u65f6\u5668\u505c\u6b62");
		timer.cancel();
		timer.purge();
	}

	/**
	 * This Handler is bound to the looper of the thread that builds this object.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// 持续到服务端查询车辆信息
				getVehicleLogLatDate();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 车辆经纬度开始 */
	public void vehicleLogLatStart() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// With schedule, each delay counts from when the previous run actually happened.
		timer.schedule(task, 30000L, 10000L);
	}

	/** 持续到服务端查询车辆信息 */
	private void getVehicleLogLatDate() {
		System.out.println("getVehicleLogLatDate---------");
		// A fresh thread per tick keeps the network call off the looper thread; fetches that take
		// more than 10 s can overlap.
		new Thread() {
			@Override
			public void run() {
				try {
					getVehicleLogLatDateServer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 从服务器查询车辆经纬度
	private void getVehicleLogLatDateServer() {
		// 获取车辆ID
		String vehicleIDArr = BaseApplication.mSpf.getString("taxi_vehicleidarr", "");
		// A missing key returns the default "", which skips the request.
		if (!"".equals(vehicleIDArr)) {
			String respond = HttpServerApi.getVehicleListLogLat(vehicleIDArr);
			if (null != respond) {
				result = JSONUtil.fromJson(respond, Result.class);
				if (null != result && result.getCode() == 0) {// 返回成功码
					carLocationList.clear();
					carLocationList = result
							.getData(new TypeToken<ArrayList<CarLocationInfo>>() {
							});
					// An empty list is not broadcast.
					if (carLocationList.size() > 0) {
						sendBroadcast(carLocationList);
					}
				}
			}
		}
	}
	
	/** 发送广播 */
	private void sendBroadcast(ArrayList<CarLocationInfo> carLocationList){
		Intent intent = new Intent("com.hdtaxi.receiver");
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("taxi_location", carLocationList);
		intent.putExtras(bundle);
		// Receivers get the intent one at a time in priority order; null means receivers need no
		// permission.
		context.sendOrderedBroadcast(intent, null);
	}

}
