/*
 * Loads the history order list from the server on a background thread and shows it in a list.
 * onCreate creates the main-thread handler, then initView binds the views and starts the first
 * load. The worker calls the server, parses the JSON into a Result and sends the handler a message
 * code, and the handler then binds a new adapter or shows a toast. The order list field is shared
 * between the two: the worker replaces it, and the handler reads it after message 0. Tapping the
 * empty-data text starts the load again.
 */
package com.dorsatro.hdtaxi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.adapter.TaxiOrderListAdapter;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * @filename TaxiOrderListActivity.java
 * @description 出租车订单列表
 */
public class TaxiOrderListActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_back;
	private Button ib_back;// 返回按钮
	/**
	 * Last parsed server response, written on the worker thread.
	 */
	private Result result;
	private Context mContext;
	private Handler mHandler;
	private ListView list_view;
	/**
	 * Starts as an empty list and is replaced on the worker thread when the server returns code 0;
	 * the handler reads the new reference only after message 0.
	 */
	private ArrayList<HistoryOrder> historyOrderList;
	private TaxiOrderListAdapter orderAdapter;
	private TextView tv_no_data;// 数据为空

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_activity_order_list);
		mContext = this;
		// The handler must exist before initView starts the loading thread, which reports through it.
		setHandler();
		initView();
	}

	private void initView() {
		historyOrderList = new ArrayList<HistoryOrder>();
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		ib_back = (Button) findViewById(R.id.ib_back);
		list_view = (ListView) findViewById(R.id.list_view);
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
		rl_back.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		// The empty-data text works as a retry button; it is only made visible after a successful
		// load that returns no orders.
		tv_no_data.setOnClickListener(this);

		getHistoryOrderList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 返回
			finish();
			break;
		case R.id.ib_back:// 返回
			finish();
			break;
		case R.id.tv_no_data:// 数据为空，点击重新获取
			tv_no_data.setVisibility(View.GONE);
			getHistoryOrderList();
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		// Built on the main thread in onCreate, so handleMessage runs on the UI thread. Codes: 0
		// means the list is ready, 1 means show the text in obj, 2 means the server returned a
		// non-zero code, and 3 is ignored.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 成功
					// A new adapter is built each time because the worker replaced the list
					// reference, and an earlier adapter would still hold the old list.
					orderAdapter = new TaxiOrderListAdapter(mContext, historyOrderList);
					list_view.setAdapter(orderAdapter);
					orderAdapter.notifyDataSetChanged();
					// Nothing here hides the text when the list is non-empty; onClick hides it
					// before a reload.
					if (historyOrderList.size() == 0) {
						tv_no_data.setVisibility(View.VISIBLE);
					}
					break;
				case 1:// 提示错误信息
					// A null or empty obj falls back to the generic service_data_formal message.
					if (null != msg.obj && !"".equals((String) msg.obj)) {
						Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, getString(R.string.service_data_formal), Toast.LENGTH_LONG).show();
					}
					break;
				case 2:// 提示登录失败信息
					Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_LONG).show();
					break;
				case 3:
					break;
				default:
					Log.i(Constant.TAG, "Unhandled msg - " + msg.what);
				}
			}
		};
	}

	/**
	 * 获取订单列表
	 */
	private void getHistoryOrderList() {
		// The dialog is shown on the calling (UI) thread and dismissed from the worker after the
		// request, whether it succeeded or threw.
		CommonUtils.showLoadingDialog(mContext, "正在获取订单列表");
		new Thread() {
			public void run() {
				try {
					getHistoryOrderListServer();

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getString(R.string.network_anomalies);
					mHandler.sendMessage(msg);
				}
				CommonUtils.dismissLoadingDialog();
			}
		}.start();
	}

	/**
	 * 从服务端获取订单列表
	 */
	private void getHistoryOrderListServer() {
		String respond = HttpServerApi.getHistoryOrderList();
		if (null != respond) {
			result = JSONUtil.fromJson(respond, Result.class);
			if (null != result) {
				// Code 0 is success. The TypeToken keeps the generic element type, so the data is
				// parsed as an ArrayList of HistoryOrder. A non-zero code sends message 2 without
				// text.
				if (result.getCode() == 0) {
					historyOrderList = result.getData(new TypeToken<ArrayList<HistoryOrder>>() {
					});
					mHandler.sendEmptyMessage(0);
				} else {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getString(R.string.network_anomalies);
				mHandler.sendMessage(msg);
			}

		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.network_anomalies);
			mHandler.sendMessage(msg);
		}
	}
}
