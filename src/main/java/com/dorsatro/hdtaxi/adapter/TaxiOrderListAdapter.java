/*
 * Shows a list of taxi orders, each row giving plate, driver phone, location and time, with
 * buttons to rate the driver, complain, call, and, on the first row only, open the taxi location
 * screen. A click stores the row's order in selectInfo and builds a Dialog kept in the shared
 * dialog field. The rating and complaint dialogs send their data to the server on a new thread.
 * Results return as Handler messages (0 complaint done, 1 failure, 2 rating done) that update
 * selectInfo's state, close the dialog and redraw the list.
 */
package com.dorsatro.hdtaxi.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.ui.TaxiLocationActivity;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;
import com.dorsatro.hdtaxi.widget.MyRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class TaxiOrderListAdapter extends BaseAdapter {
	private Context mContext;
	private Dialog dialog;
	/**
	 * Complaint type from the complaint dialog: -1 means none chosen yet, 0 to 3 are set by
	 * ComplainGroupClickListener; reset to -1 each time that dialog opens.
	 */
	private int reason = -1;
	/**
	 * Star rating from 1 to 5 picked in the rating dialog; reset to 5 whenever that dialog is
	 * built.
	 */
	private int level = 5;
	/**
	 * Order whose dialog is open; set by the row click listeners before a dialog is built, then
	 * read by the dialog buttons and by the handler on success.
	 */
	private HistoryOrder selectInfo;
	private Result result;
	private List<HistoryOrder> orderList;
	private ImageView mIvService1, mIvService2, mIvService3, mIvService4,
			mIvService5;
	/**
	 * Star views in order one to five, refilled by chooseAppraiseDialog; setStarBackground depends
	 * on this order.
	 */
	private ArrayList<ImageView> mIvsServices = new ArrayList<ImageView>();
	private EditText appraise_content;
	private Handler mHandler;
	private String phone; // 电话号码
	/**
	 * The handler is made here so it is bound to the looper of the thread that creates the
	 * adapter, and every server result is handled on that thread.
	 */
	public TaxiOrderListAdapter(Context c, ArrayList<HistoryOrder> list) {
		mContext = c;
		orderList = list;
		setHandler();
	}

	@Override
	public int getCount() {
		return (orderList == null) ? 0 : orderList.size();
	}

	@Override
	public HistoryOrder getItem(int position) {
		return (orderList == null) ? null : orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		VechicleListHolder holder = null;

		if (view == null) {
			view = View.inflate(mContext,
					R.layout.taxi_activity_order_list_item, null);
			holder = new VechicleListHolder();

			holder.tv_vl_registrationNO = (TextView) view
					.findViewById(R.id.tv_vl_registrationNO);
			holder.ly_vl_phone = (LinearLayout) view
					.findViewById(R.id.ly_vl_phone);
			holder.tv_vl_phone = (TextView) view.findViewById(R.id.tv_vl_phone);

			holder.tv_vl_address = (TextView) view
					.findViewById(R.id.tv_vl_address);
			holder.tv_vl_time = (TextView) view.findViewById(R.id.tv_vl_time);

			holder.but_appraise = (Button) view.findViewById(R.id.but_appraise);
			holder.but_complain = (Button) view.findViewById(R.id.but_complain);

			holder.but_location = (Button) view.findViewById(R.id.but_location);
			view.setTag(holder);

		} else {
			holder = (VechicleListHolder) view.getTag();
		}
		// Visibility is set on every call because a recycled row may carry the state of another
		// position; only position 0 shows the location button.
		if (position == 0) {
			holder.but_location.setVisibility(View.VISIBLE);
		} else {
			holder.but_location.setVisibility(View.GONE);
		}
		bindView(position, holder);
		return view;
	}

	/**
	 * 绑定数据到控件上
	 * 
	 * @param position
	 * @param holder
	 */
	protected void bindView(int position, final VechicleListHolder holder) {
		final HistoryOrder orderInfo = getItem(position);
		holder.tv_vl_registrationNO.setText(orderInfo.getRegistrationNO());
		holder.tv_vl_phone.setText(orderInfo.getDriverPhoneNO());
		holder.tv_vl_address.setText(orderInfo.getLocation());
		holder.tv_vl_time.setText(orderInfo.getCreateDate());
		// State 1 marks the order as already rated and gives the button the greyed background; the
		// click listener also checks the state and shows a notice instead of a dialog.
		if (1 == orderInfo.getAppraiseState()) { // 已评价
			holder.but_appraise.setClickable(false);
			holder.but_appraise.setBackgroundResource(R.drawable.dialog_ok_no);
		} else {
			holder.but_appraise.setClickable(true);
			holder.but_appraise.setBackgroundResource(R.drawable.dialog_ok);
		}
		if (1 == orderInfo.getComplainState()) { // 已投诉
			holder.but_complain.setClickable(false);
			holder.but_complain.setBackgroundResource(R.drawable.dialog_ok_no);
		} else {
			holder.but_complain.setClickable(true);
			holder.but_complain.setBackgroundResource(R.drawable.dialog_ok);
		}
		// Listeners are rebuilt on each bind so a recycled row acts on its current position, not
		// the one it was first created for.
		holder.but_appraise.setOnClickListener(new ArrowAppraiseOnClickListener(
				position));
		holder.but_complain
				.setOnClickListener(new ArrowComplainOnClickListener(position));
		holder.but_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires the adapter's context to be an Activity; the extras carry this
				// order under taxi_location and a null taxi_carcall.
				Intent intent = new Intent(mContext,
						TaxiLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("taxi_location", orderInfo);
				bundle.putSerializable("taxi_carcall", null);
				intent.putExtras(bundle);
				CommonUtils.startActivity((Activity) mContext, intent);
			}
		});
		holder.tv_vl_phone.setOnClickListener(new PhoneOnClickListener(position));
		holder.ly_vl_phone.setOnClickListener(new PhoneOnClickListener(position));
	}

	/**
	 * 选择评价对话框
	 */
	private void chooseAppraiseDialog() {
		dialog = new Dialog(mContext, R.style.ChooseDialog);
		dialog.setContentView(R.layout.taxi_dialog_appraise);
		mIvService1 = (ImageView) dialog.findViewById(R.id.iv_service_1);
		mIvService2 = (ImageView) dialog.findViewById(R.id.iv_service_2);
		mIvService3 = (ImageView) dialog.findViewById(R.id.iv_service_3);
		mIvService4 = (ImageView) dialog.findViewById(R.id.iv_service_4);
		mIvService5 = (ImageView) dialog.findViewById(R.id.iv_service_5);
		appraise_content = (EditText) dialog
				.findViewById(R.id.appraise_content);
		Button dialog_button_ok = (Button) dialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) dialog
				.findViewById(R.id.dialog_button_cancel);

		// The list outlives each dialog, so it is cleared first; otherwise star views from earlier
		// dialogs would remain and setStarBackground would walk stale views.
		mIvsServices.clear();
		mIvsServices.add(mIvService1);
		mIvsServices.add(mIvService2);
		mIvsServices.add(mIvService3);
		mIvsServices.add(mIvService4);
		mIvsServices.add(mIvService5);

		// Each new rating dialog starts at five stars, both in the stored level and on screen.
		level = 5;
		setStarBackground(5);

		mIvService1.setOnClickListener(new AppraiseStarOnClickListener());
		mIvService2.setOnClickListener(new AppraiseStarOnClickListener());
		mIvService3.setOnClickListener(new AppraiseStarOnClickListener());
		mIvService4.setOnClickListener(new AppraiseStarOnClickListener());
		mIvService5.setOnClickListener(new AppraiseStarOnClickListener());

		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the order captured in selectInfo with the current level; the dialog stays
				// open until the handler receives the success message.
				String content = appraise_content.getText().toString().trim();
				uploadAppraise(selectInfo.getTaskID(), level,
						selectInfo.getDriverID(), content);
			}
		});
		dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	class AppraiseStarOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each star sets the level to its own rank, e.g. tapping the third star gives level 3
			// and lights stars one to three.
			switch (v.getId()) {
			case R.id.iv_service_1:
				level = 1;
				setStarBackground(1);
				break;
			case R.id.iv_service_2:
				level = 2;
				setStarBackground(2);
				break;
			case R.id.iv_service_3:
				level = 3;
				setStarBackground(3);
				break;
			case R.id.iv_service_4:
				level = 4;
				setStarBackground(4);
				break;
			case R.id.iv_service_5:
				level = 5;
				setStarBackground(5);
				break;
			}
		}
	}

	/**
	 * Lights the first starLevel stars by index and resets the rest: for starLevel 2, indices 0
	 * and 1 get the highlighted icon and 2 to 4 the default; 0 or less lights none, above 5 lights
	 * all.
	 */
	public void setStarBackground(int starLevel) {
		for (int i = 0; i < mIvsServices.size(); i++) {
			ImageView curV = mIvsServices.get(i);
			if (i < starLevel) {
				curV.setBackgroundResource(R.drawable.icon_evaluate_hl);
			} else {
				curV.setBackgroundResource(R.drawable.icon_evaluate_def);
			}
		}
	}

	/**
	 * 信息点击监听
	 */
	class ArrowAppraiseOnClickListener implements View.OnClickListener {
		private int position;

		public ArrowAppraiseOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Capture the order first, because the dialog buttons and the handler read selectInfo
			// rather than the position.
			selectInfo = getItem(position);
			if (1 == selectInfo.getAppraiseState()) {
				Toast.makeText(mContext, "您已评价过该订单", Toast.LENGTH_SHORT).show();
				return;
			}
			chooseAppraiseDialog();
		}
	}

	class ArrowComplainOnClickListener implements View.OnClickListener {
		private int position;

		public ArrowComplainOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			selectInfo = getItem(position);
			if (1 == selectInfo.getComplainState()) {
				Toast.makeText(mContext, "您已投诉过该订单", Toast.LENGTH_SHORT).show();
				return;
			}
			// Reset so a reason picked in an earlier complaint dialog does not carry over; the OK
			// button refuses -1.
			reason = -1;
			chooseComplainDialog(position);
		}
	}

	private void uploadAppraise(final String taskId, final int evaluation,
			final String driverID, final String content) {
		CommonUtils.showLoadingDialog(mContext, "正在上传评价");
		// The server call runs off the UI thread; any exception it throws is turned into a failure
		// message (code 1) for the handler.
		new Thread() {
			public void run() {
				try {
					setAppraiseServer(taskId, evaluation, driverID, content);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
				CommonUtils.dismissLoadingDialog();
			}
		}.start();
	}

	/**
	 * Maps the server reply to handler codes: a null reply or one that does not parse to Result
	 * gives code 1 with a network error text, result code 0 gives code 2, any other result code
	 * gives code 1 with a rating failure text.
	 */
	private void setAppraiseServer(String taskId, int evaluation,
			String driverID, String content) {
		String respond = HttpServerApi.setAppraiseDriver(taskId, evaluation,
				driverID, content);
		if (respond != null) {
			result = JSONUtil.fromJson(respond, Result.class);
			if (result != null) {
				if (result.getCode() == 0) {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "评价失败";
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "网络异常";
				mHandler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "网络异常";
			mHandler.sendMessage(msg);
		}
	}

	private void setHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Codes 0 and 2 mark selectInfo as complained or rated, close the current dialog
				// and redraw the list so that order's button turns grey.
				switch (msg.what) {
				case 0: // 投诉
					Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
					selectInfo.setComplainState(1); // 更改投诉状态
					dialog.dismiss();
					notifyDataSetChanged();
					break;
				case 1: // 失败
					// A failure shows its attached text when present and not empty, otherwise a
					// generic failure text.
					if (msg.obj != null && !"".equals((String) msg.obj)) {
						Toast.makeText(mContext, (String) msg.obj,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, "操作失败", Toast.LENGTH_LONG)
								.show();
					}
					break;
				case 2: // 评价
					Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
					selectInfo.setAppraiseState(1); // 更改评价状态
					dialog.dismiss();
					notifyDataSetChanged();
					break;
				default:
					Log.i(Constant.TAG, "Unhandled msg - " + msg.what);
					break;
				}
			}
		};
	}

	/**
	 * 选择投诉对话框
	 */
	private void chooseComplainDialog(int position) {
		dialog = new Dialog(mContext, R.style.ChooseDialog);
		dialog.setContentView(R.layout.taxi_dialog_complain);
		MyRadioGroup complain_group = (MyRadioGroup) dialog
				.findViewById(R.id.complain_group);
		final EditText complain_content = (EditText) dialog
				.findViewById(R.id.complain_content);
		Button dialog_button_ok = (Button) dialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) dialog
				.findViewById(R.id.dialog_button_cancel);

		complain_group.setOnCheckedChangeListener(new ComplainGroupClickListener());
		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = complain_content.getText().toString().trim();
				// -1 means no radio button has been picked since the dialog opened, so nothing is
				// sent.
				if (-1 == reason) {
					Toast.makeText(mContext, "请选择投诉类型", Toast.LENGTH_SHORT)
							.show();
				} else {
					uploadComplain(selectInfo.getTaskID(), reason, content,
							selectInfo.getDriverID());
				}
			}
		});
		dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	class ComplainGroupClickListener implements MyRadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(MyRadioGroup group, int checkedId) {
			// Radio ids map to reason codes 0 to 3 sent to the server; any other id leaves reason
			// unchanged.
			switch (checkedId) {
			case R.id.reason_other:
				reason = 0;
				break;
			case R.id.reason_refuse:
				reason = 1;
				break;
			case R.id.reason_service:
				reason = 2;
				break;
			case R.id.reason_sanitation:
				reason = 3;
				break;
			}
		}
	}

	/**
	 * The reason parameter hides the field; it holds the value the field had when OK was pressed.
	 */
	private void uploadComplain(final String taskId, final int reason,
			final String content, final String driverID) {
		CommonUtils.showLoadingDialog(mContext, "正在上传投诉");
		new Thread() {
			public void run() {
				try {
					setComplainServer(taskId, reason, content,
							driverID);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
				CommonUtils.dismissLoadingDialog();
			}
		}.start();
	}

	/**
	 * Same mapping as setAppraiseServer, except that success gives code 0 and the failure text
	 * names the complaint.
	 */
	private void setComplainServer(String taskId, int reason, String content,
			String driverID) {
		String respond = HttpServerApi.setComplainDriver(taskId, reason,
				content, driverID);
		if (respond != null) {
			result = JSONUtil.fromJson(respond, Result.class);
			if (result != null) {
				if (result.getCode() == 0) {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "投诉失败";
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "网络异常";
				mHandler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "网络异常";
			mHandler.sendMessage(msg);
		}
	}

	class PhoneOnClickListener implements View.OnClickListener {
		private int position;

		public PhoneOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			HistoryOrder orderInfo = getItem(position);
			// Only a non-null, non-blank driver number opens the dialog; phoneDialog builds it and
			// this listener shows it.
			if (orderInfo.getDriverPhoneNO() != null
					&& !"".equals(orderInfo.getDriverPhoneNO().trim())) {
				phoneDialog(position);
				dialog.show();
			}
		}
	}

	/**
	 * 弹出提示
	 */
	private void phoneDialog(int position) {
		HistoryOrder orderInfo = getItem(position);
		// Kept in a field because the OK listener below reads it after this method returns.
		phone = orderInfo.getDriverPhoneNO();
		dialog = new Dialog(mContext, R.style.ChooseDialog);
		dialog.setContentView(R.layout.dialog_choose);

		Button dialog_button_ok = (Button) dialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) dialog
				.findViewById(R.id.dialog_button_cancel);
		TextView dialog_title = (TextView) dialog
				.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) dialog
				.findViewById(R.id.dialog_content);
		dialog_title.setText("拨打电话提示");
		dialog_content.setText("确认拨打" + phone + "电话？");

		dialog_button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 引用intent意图
				Uri uri = Uri.parse("tel:" + phone);
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				// 开启系统拨号器
				mContext.startActivity(intent);
				dialog.cancel();
			}
		});

		dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Row view cache kept in each row's tag by getView and filled once per inflated row.
	 */
	public final class VechicleListHolder {
		TextView tv_vl_registrationNO;
		LinearLayout ly_vl_phone;
		TextView tv_vl_phone;
		TextView tv_vl_address;
		TextView tv_vl_time;
		Button but_appraise;
		Button but_complain;
		Button but_location;
	}
}
