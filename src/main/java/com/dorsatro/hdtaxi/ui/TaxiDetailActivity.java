/*
 * Shows one taxi driver's details from the launching intent and lets the passenger phone the
 * driver or send a ride request aimed at that vehicle. onCreate creates the static CallOneTimer,
 * then initViewID reads the extras and binds the views, showInfo fills them, and chooseDialog
 * builds the call-confirmation dialog. That order matters because each step reads fields the one
 * before it set. The ride request runs on a worker thread that reports back through mHandler. A
 * success starts the timer, whose tick and finish messages come to the same handler to lock and
 * unlock the request button.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.TaxiInfo;
import com.dorsatro.hdtaxi.util.CallOneTimer;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;

import java.util.ArrayList;

public class TaxiDetailActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private TextView tv_credit;
	private TextView detail_name;
	private TextView detail_phone;
	private TextView order_count;
	private ImageView detail_call;
	private Dialog dialog;
	private String phoneNo;
	private ImageView detail_star_level1;
	private ImageView detail_star_level2;
	private ImageView detail_star_level3;
	private ImageView detail_star_level4;
	private ImageView detail_star_level5;
	private TaxiInfo driverInfo;
	private Button ib_back;
	private RelativeLayout rl_back;
	public Dialog callDialog;
	/**
	 * Static, so it is shared by every instance of the class; onCreate replaces it each time a
	 * detail screen is created.
	 */
	public static CallOneTimer time;
	public Button bt_call;
	private Result result = null;
	/**
	 * The passenger's own number, read from shared preferences under the USERNAME key when the
	 * activity object is constructed. It is sent with the ride request, unlike phoneNo, which
	 * holds the driver's number.
	 */
	private String phoneNO = BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME,"");
	private int radius;
	private double longitude;
	private double latitude;
	private String address;
	/**
	 * Set in onStart and cleared by the back button, the back layout and the hardware back key;
	 * callCarOneDialog builds its dialog on it, so it must be non-null then.
	 */
	static TaxiDetailActivity instance = null;
	/**
	 * Becomes true once the server accepts a ride request; nothing in this class sets it back to
	 * false.
	 */
	static Boolean detailFlag = false;
	/**
	 * The five star images in order, so showInfo can light the first starLevel of them by index.
	 */
	private ArrayList<ImageView> mIvsServices = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.taxi_activity_detail);
		super.onCreate(savedInstanceState);
		mContext = this;
		// Receives mHandler so its tick and finish messages reach the MSG_TICK and MSG_FINISH
		// cases below.
		time = new CallOneTimer(35*1000, 1000, mHandler);
		initViewID();
		showInfo();
		chooseDialog();
	}
	
	private void initViewID(){
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must hold a TaxiInfo under taxi_detail; without extras or without that entry
		// the reads below fail with a NullPointerException.
		driverInfo = (TaxiInfo) bundle.get("taxi_detail");
		address = bundle.getString("taxi_address");
		// The default is the field's current value, 0.0 at this point, so a missing coordinate is
		// sent as zero; a missing radius likewise reads as 0.
		longitude = bundle.getDouble("taxi_lon",longitude);
		latitude = bundle.getDouble("taxi_lat",latitude);
		radius = bundle.getInt("taxi_radius");
		// Trimmed and never null, so the empty-string check in onClick and the dialog text can
		// rely on it.
		phoneNo = driverInfo.getPhoneNO() == null ? "" : driverInfo.getPhoneNO().trim();
		detail_name = (TextView) findViewById(R.id.detail_name); //姓名
		order_count = (TextView) findViewById(R.id.order_count);//订单数
		detail_phone = (TextView) findViewById(R.id.detail_phone);//电话
		detail_call = (ImageView) findViewById(R.id.detail_call);//点击拨打电话
		detail_star_level1 = (ImageView) findViewById(R.id.detail_star_level1);//星级评定1
		detail_star_level2 = (ImageView) findViewById(R.id.detail_star_level2);//星级评定2
		detail_star_level3 = (ImageView) findViewById(R.id.detail_star_level3);//星级评定3
		detail_star_level4 = (ImageView) findViewById(R.id.detail_star_level4);//星级评定4
		detail_star_level5 = (ImageView) findViewById(R.id.detail_star_level5);//星级评定5
		tv_credit = (TextView) findViewById(R.id.tv_credit);//信用分
		mIvsServices.clear();
		mIvsServices.add(detail_star_level1);
		mIvsServices.add(detail_star_level2);
		mIvsServices.add(detail_star_level3);
		mIvsServices.add(detail_star_level4);
		mIvsServices.add(detail_star_level5);
		ib_back =(Button) findViewById(R.id.ib_back);
		rl_back = (RelativeLayout)findViewById(R.id.rl_back);    //返回键
		bt_call = (Button)findViewById(R.id.bt_call);  //立即约车
		detail_call.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		bt_call.setOnClickListener(this);
	}
	
	/**
	 * 指定拨打一次车
	 */
	private void callCarOne(){
		CommonUtils.showLoadingDialog(mContext, "正在下发用车请求");
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; every outcome is handed to mHandler, because the views
				// may only be touched on the main thread.
				String respond = HttpServerApi.callCarOne(longitude,latitude,driverInfo.getVehicleID(),phoneNO, address,radius);
				if (respond != null) {
					result = JSONUtil.fromJson(respond, Result.class);
					if (result != null) {
						// Code 0 means the request was accepted; any other code forwards the
						// server's message text, and a null or unparsable reply falls back to the
						// network_anomalies string.
						if(result.getCode() == 0 ){
							mHandler.sendEmptyMessage(0);
						}else{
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
				// Reached after the result message is queued, so the loading dialog closes on
				// success and on failure alike.
				CommonUtils.dismissLoadingDialog();
			}
		}.start();
	}
	
	private void showInfo(){	
		String credit = driverInfo.getCredit();
		// A null or empty credit is shown as 0.
		if("".equals(credit) || credit == null) {
			tv_credit.setText("0" + "分");
		} else {
			// Keeps at most three characters, e.g. "4.75" is shown as "4.7分" while "100" stays
			// whole.
			if(3 < credit.length()) {
				credit = credit.substring(0,3);
			}
			tv_credit.setText(credit + "分");
		}
		detail_name.setText(driverInfo.getName());
		detail_phone.setText(phoneNo);
		order_count.setText("（已完成订单："+driverInfo.getOrderCount()+"）");
		int starLevel = driverInfo.getStarLevel();
		// Highlights stars 1 to starLevel, e.g. 3 lights indices 0, 1 and 2 and leaves the last
		// two as the layout draws them; starLevel must not exceed 5, the list size.
		for (int i = 0; i < starLevel; i++) {
			mIvsServices.get(i).setImageResource(R.drawable.icon_evaluate_hl);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			instance = null;
			finish();
			break;
		case R.id.ib_back:
			instance = null;
			finish();
			break;
		case R.id.detail_call: 
			// The confirmation dialog opens only when a driver number is known.
			if(!"".equals(phoneNo)){
				dialog.show();
			}
			break;
		case R.id.bt_call:
			callCarOne();
			break;
		// The dialog's buttons share this listener, so their ids are handled here too; ACTION_DIAL
		// opens the dialer with the number filled in rather than placing the call.
		case R.id.dialog_button_ok:   //拨打电话
			Uri uri = Uri.parse("tel:" + phoneNo);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			dialog.cancel();         //拨打电话后隐藏选择电话画面
			break;
		case R.id.dialog_button_cancel:
			dialog.cancel();
		default:
			break;
		}
	}
	
	private void chooseDialog(){
		dialog = new Dialog(this, R.style.ChooseDialog);
		dialog.setContentView(R.layout.dialog_choose);
		Button dialog_button_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) dialog.findViewById(R.id.dialog_content);
		dialog_title.setText("拨打电话提示");
		// The number is fixed into the text when the dialog is built, so this must run after
		// initViewID has set phoneNo.
		dialog_content.setText("确认拨打"+phoneNo+"电话？");	   		
		dialog_button_cancel.setOnClickListener(this);
		dialog_button_ok.setOnClickListener(this);
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					if(msg.obj == null || "".equals((String)msg.obj)){
						Toast.makeText(mContext, "无法获取车辆信息", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
					}
					break;
				case 0:
					Toast.makeText(mContext, "用车请求下发成功", Toast.LENGTH_LONG).show();
					// The button keeps the disabled look while the timer runs.
					bt_call.setBackgroundResource(R.drawable.dialog_ok_no);
					time.start();
					detailFlag = true;
					break;
				case CallOneTimer.MSG_TICK:
					// CallOneTimer sends the button text in obj with both codes.
					bt_call.setClickable(false);
					bt_call.setBackgroundResource(R.drawable.dialog_ok_no);
					bt_call.setText(msg.obj.toString());
					break;
				case CallOneTimer.MSG_FINISH:
					bt_call.setClickable(true);
					bt_call.setBackgroundResource(R.drawable.dialog_ok);
					bt_call.setText(msg.obj.toString());
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 指定召车无司机响应提示
	 */
	public void callCarOneDialog(){
		// Only builds the dialog and wires its OK button to close it; showing it is left to the
		// caller, which must run while instance is set.
		callDialog = new Dialog(instance, R.style.ChooseDialog);
		callDialog.setContentView(R.layout.dialog_choose);
		Button dialog_button_ok = (Button) callDialog.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) callDialog.findViewById(R.id.dialog_button_cancel);
		// Only one button is needed for this notice, so cancel is hidden.
		dialog_button_cancel.setVisibility(View.GONE);
		TextView dialog_title = (TextView) callDialog.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) callDialog.findViewById(R.id.dialog_content);
		dialog_title.setText("指定召车提示");
		dialog_content.setText("召车请求无司机响应,订单取消");	   	
		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callDialog.cancel();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Marks this screen as the live one for callCarOneDialog.
		instance = this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears instance before the default back handling finishes the activity; other keys pass
		// through unchanged.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			instance = null;
		}
		return super.onKeyDown(keyCode, event);
	}
}
