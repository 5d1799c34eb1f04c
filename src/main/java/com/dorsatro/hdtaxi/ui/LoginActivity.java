/*
 * Logs a driver in with a phone number and a six-digit code sent by SMS. Tapping the code button
 * checks the number, generates the code on the device, locks the button for 60 seconds and sends
 * the code through an SMS gateway on a worker thread. Tapping login compares the typed code with
 * the stored one and, on a match, requests login on another worker thread. Worker threads report
 * only by posting message codes to mHandler. The handler shows toasts on the main thread or, on
 * success, saves the username, restarts the after-login service with the new user's id and auth,
 * and opens the main screen.
 */
package com.dorsatro.hdtaxi.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.util.AfterLoginServiceUtil;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the last parsed login response; it is written on the login worker thread.
	 */
	private Result result;
	private EditText et_username, et_validate;// 手机号码，验证码输入框
	private TextView version;// APP版本号
	private Handler mHandler;
	private Button but_login, but_validate,ib_back;// 按钮
	/**
	 * Refreshed from the phone field on every click. Handler case 0 reads it when saving the
	 * username, so it holds whatever number was last typed when the login result arrives.
	 */
	private String userName;
	private String validateText; // 验证码
	/**
	 * Holds the last code made by getValidateTemp. It starts empty, so any login before a code is
	 * requested fails isValidate.
	 */
	private String validateTemp = "";
	private RelativeLayout rl_back;

	private Context mContext;
	//获得短信验证码的倒计时
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
		setHandler();
		// The countdown runs 60 000 ms in total with a tick every 1000 ms, so the code button
		// stays locked for about 60 seconds.
		time = new TimeCount(60000, 1000);

	}

	@SuppressLint("HandlerLeak")
	@SuppressWarnings("unused")
	private void setHandler() {
		// Runs on the main thread, so worker threads post a code here instead of touching views.
		// Code 0 is login success, 1 is error text, 2 is login failure, 3 opens the main screen, 4
		// means the code was sent and 5 means sending failed.
		mHandler = new Handler() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 登陆成功
					// Saves the number that MainViewPagerActivity later reads to name the user in
					// its logout prompt.
					BaseApplication.mSpf.edit()
							.putString(Constant.UserInfo.USERNAME, userName)
							.commit();
					
					goVehicleLogLatService();
					break;
				case 1:// 显示错误信息
					// A null or empty text falls back to the generic data-format message.
					if (msg.obj == null || "".equals((String) msg.obj)) {
						Toast.makeText(mContext, getString(R.string.service_data_formal),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, (String) msg.obj,
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2:// 登陆失败
					Toast.makeText(mContext, getString(R.string.login_fail),
							Toast.LENGTH_LONG).show();
					break;
				case 3:// 进入主界面
					goMainView();
					break;
				case 4: //获得短信验证码，显示提示
					Toast.makeText(mContext, "验证码已经成功下发，请注意查收",
							Toast.LENGTH_LONG).show();
					break;
				case 5: //验证码下发失败
					Toast.makeText(mContext, getString(R.string.login_validate_fail),
							Toast.LENGTH_LONG).show();
					break;
				default:
					Log.i(Constant.TAG, "Unhandled msg - " + msg.what);
				}
			}
		};
	}

	/**
	 * 初始化页面相关变量
	 */
	private void initView() {
		et_username = (EditText) findViewById(R.id.et_username); // 将用户名输入框初始化
		et_validate = (EditText) findViewById(R.id.et_validate); // 将验证码输入框初始化
		
		version = (TextView) findViewById(R.id.version); // APP版本号
		version.setText(BaseApplication.getAppVersionName(mContext)); 

		but_login = (Button) findViewById(R.id.but_login); // 登陆按钮初始化
		rl_back = (RelativeLayout) findViewById(R.id.rl_back); // 返回按钮初始化
		ib_back = (Button) findViewById(R.id.ib_back); // 返回按钮初始化
		
		but_login.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		
		but_validate = (Button) findViewById(R.id.but_validate); // 获取验证码按钮初始化
		but_validate.setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		// Read before the switch so that both the code branch and the login branch use the same
		// number.
		userName = et_username.getText().toString();
		switch (v.getId()) {
		case R.id.but_validate:
			// The timer starts before the send, so the button stays locked for 60 seconds even if
			// the gateway rejects the request.
			if (isMobileNO(userName)) {
				// 生成验证码
				getValidateTemp();
				//60秒后重新下发
				time.start();
				//向手机用户下发短信获得验证码
				sendValidate(userName, validateTemp);
				
			} else {// 验证提交的手机信息是否正确
				if ("".equals(userName)) {
					Toast.makeText(mContext, "手机号码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "手机号码格式不正确",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.but_login:
			validateText = et_validate.getText().toString();
			if (isMobileNO(userName)) {
				// The typed code is compared with the code generated last, so requesting a new
				// code replaces the earlier one.
				if (isValidate(validateText)) {
					if (isMobileNO(userName) && isValidate(validateText)) {
						getLogin(userName);
					}
				} else if ("".equals(validateText)) {
					Toast.makeText(mContext, "验证码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "验证码不正确",
							Toast.LENGTH_LONG).show();
				}
			} else if ("".equals(userName)) {// 验证手机号码是否为空
				Toast.makeText(mContext, "手机号码不能为空",
						Toast.LENGTH_SHORT).show();
			} else {// 验证提交的手机信息是否正确
				Toast.makeText(LoginActivity.this, "手机号码格式不正确",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rl_back:
			finish();
			break;
		case R.id.ib_back:
			finish();
			break;
		default:
			break;

		}
	}

	private void getLogin(final String userName) {
		CommonUtils.showLoadingDialog(mContext, "正在登录");
		// Keeps network work off the main thread. Any exception from getLoginServer becomes
		// message 1 with the network error text, and the loading dialog is dismissed in either
		// case.
		new Thread() {
			public void run() {
				try {
					getLoginServer(userName);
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

	private void getLoginServer(String userName) {

		// There are three outcomes: a null response or unparsable JSON posts message 1, code 0
		// stores the user and posts message 0, and any other code posts message 2.
		String respond = HttpServerApi.getLogin(userName);
		// 返回的值
		if (respond != null) {
			result = JSONUtil.fromJson(respond, Result.class);
			// 返回的值不为空
			if (result != null) {
				// 返回代码成功
				if (result.getCode() == 0) {
					// The user must be set before message 0 is posted, because
					// getAfterLoginService reads the uid and auth from BaseApplication.user.
					BaseApplication.setUser(result.getData(User.class));
					mHandler.sendEmptyMessage(0);
				}// 登录失败
				else {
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

	// 用户登录成功后进入主界面
	private void goMainView() {
		Intent intent = new Intent();
		intent.setClass(this, MainViewPagerActivity.class);
		// Clearing the task removes this login screen and everything under it, so pressing back
		// from the main screen does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void goVehicleLogLatService() {
		// startService is called before message 3 is posted, so the service is started with the
		// new credentials before the main screen opens.
		getAfterLoginService();		
		//go to next activity
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 服务已在运行时先将其退出，再携带本次登录的用户信息启动登录后服务
	 */
	private void getAfterLoginService() {
		// Stopping first means a service still holding the previous user's id and auth is replaced
		// by one carrying the current user's extras.
		if (AfterLoginServiceUtil.isServiceRunning(mContext)) {
			AfterLoginServiceUtil.exitService(mContext);
		}
		Intent intent = new Intent(mContext, AfterLoginService.class);
		Bundle mbundle = new Bundle();
		mbundle.putInt("userId", BaseApplication.user.getUid());
		mbundle.putString("auth", BaseApplication.user.getAuth());
		intent.putExtras(mbundle);
		startService(intent);
	}

	// 判断字符串是否是一个合法的手机号码
	public boolean isMobileNO(String mobiles) {
		// The whole string must match: 11 digits, the first being 1 and the second 3, 5 or 8. For
		// example 13812345678 passes, while 12812345678 and 1381234567 fail.
		String telRegex = "[1][358]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	// 生成六位数字验证码
	private void getValidateTemp() {
		// nextDouble lies in [0,1), so the product lies in [100000, 1000000) and the cast gives
		// 100000 to 999999. For example 0.5 gives 5.5 * 100000 = 550000.
		int x = (int) ((new SecureRandom().nextDouble() * 9 + 1) * 100000);
		if (x >= 100000) {
			validateTemp = String.valueOf(x);
		}
	}
	//判断验证码是否正确
	private Boolean isValidate(String inValidate) {
		if("".equals(validateText)){
			return false;
		}else if(validateTemp.equals(inValidate)){
			return true;
		}else{
			return false;
		}
	}	

	// 在子线程中下发短信验证码
	private void sendValidate(final String userName,final String validateText) {
		// Runs the gateway call off the main thread. Any exception not caught inside
		// getValidateServer becomes message 1.
		new Thread() {
			public void run() {
				try {
					getValidateServer(userName,validateText);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = getString(R.string.network_anomalies);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	// 请求短信网关向用户下发验证码
	private void getValidateServer(final String userName,final String validateText) {
		//拼装短信内容，等待用户输入并验证
		String uriAPI = CommonUtils.getSmsUrl() + "/sms.aspx?action=send&userid=YOUR_USER_ID&account=YOUR_ACCOUNT&password=YOUR_PASSWORD"
				+ "&mobile=" + userName +
				"&content=您的验证码是" + validateText + "。请您在3分钟之内完成验证，如非本人操作，请忽略本信息。" +
				"&sendTime=&taskName=验证码验证&checkcontent=1&mobilenumber=1&countnumber=1&telephonenumber=0";
		
		// All request data travels in the query string of uriAPI; the form body carries only one
		// fixed pair.
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", "this is post"));

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = client.execute(httpRequest);
			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				Message msg = new Message();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
			else {
				Message msg = new Message();
				msg.what = 5;
				mHandler.sendMessage(msg);
			}				
		}catch (ClientProtocolException e) {
			Message msg = new Message();
			msg.what = 5;
			mHandler.sendMessage(msg);
		} catch (UnsupportedEncodingException e) {
			Message msg = new Message();
			msg.what = 5;
			mHandler.sendMessage(msg);
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = 5;
			mHandler.sendMessage(msg);
		} finally {
			// 关闭连接，释放本次请求的客户端
			client.getConnectionManager().shutdown();
		}
		
	}

	// 验证码重发倒计时
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the button once the countdown ends so that a new code can be requested.
			but_validate.setClickable(true);
			but_validate.setBackgroundResource(R.drawable.shape_corners_button_unpress);
			but_validate.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			but_validate.setClickable(false);
			// Integer division rounds the remaining time down; with 59 400 ms left the label shows
			// 59.
			but_validate.setText(millisUntilFinished / 1000 + "秒后再试");
			but_validate.setBackgroundResource(R.drawable.shape_corners_button_pressed);
		}
	}

}
