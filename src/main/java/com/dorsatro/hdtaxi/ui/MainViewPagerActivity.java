/*
 * Runs the main screen after login: a ViewPager with a single taxi map page, a side menu, a logout
 * prompt and title-bar buttons that open the menu or ask for a vehicle refresh. The four menu
 * items open the order list, about and download screens or the logout prompt. Menu items and
 * dialog buttons share onClick, which tells them apart first by identity and then by view id.
 * Logout and a quick second back press both stop the after-login service and end the process.
 * Refresh requests go to a static handler registered through bindRefreshHandler.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.util.AfterLoginServiceUtil;
import com.dorsatro.hdtaxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MainViewPagerActivity extends FragmentActivity implements
		View.OnClickListener {
	private LeftMenuItem menuOrder;
	private LeftMenuItem menuAbout;
	private LeftMenuItem menuLogout;
	private LeftMenuItem menuDownLoad;
	private LeftMenu leftMenu;
	private Context mContext;
	/**
	 * Time of the last back press that showed the exit toast. It is 0 at start, so the first press
	 * always shows the toast.
	 */
	private long lastBackTime = 0;
	private ViewPager vp;// 定义当前程序的ViewPager对象
	/**
	 * Kept so that results for request code 101 can be forwarded to it.
	 */
	private TaxiMapFragment taxiMapFragment;

	List<Fragment> fragmentList = new ArrayList<Fragment>();// 定义要装载fragment的list集合
	int photoid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		mContext = this;
		setUpMenu();
		// The dialog must exist before any menu click, since onClick shows it for the logout item.
		chooseDialog();

		taxiMapFragment = new TaxiMapFragment();
		fragmentList.add(taxiMapFragment);
		
		// vp was assigned inside setUpMenu, so setUpMenu has to run before this call.
		vp.setAdapter(new myPagerAdapter(getSupportFragmentManager(),
				fragmentList));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setUpMenu() {
		leftMenu = new LeftMenu(this);
		leftMenu.setBackground(R.drawable.menu_bg);
		leftMenu.attachToActivity(this);
		leftMenu.setScaleValue(0.5f);
		findViewById(R.id.layout_top).setBackgroundResource(
				R.drawable.main_one_top_bg);
		menuOrder = new LeftMenuItem(mContext, R.drawable.icon_menu_order,
				R.string.menu_order);
		menuLogout = new LeftMenuItem(mContext, R.drawable.icon_menu_logout,
				R.string.menu_logout);
		menuAbout = new LeftMenuItem(mContext, R.drawable.icon_menu_about,
				R.string.menu_about);
		menuDownLoad = new LeftMenuItem(mContext,
				R.drawable.icon_menu_download, R.string.menu_download);

		vp = (ViewPager) this.findViewById(R.id.viewPager);

		leftMenu.addIgnoredView(vp);
		leftMenu.addMenuItem(menuOrder, 0);
		leftMenu.addMenuItem(menuLogout, 0);
		leftMenu.addMenuItem(menuDownLoad, 0);
		leftMenu.addMenuItem(menuAbout, 0);

		menuOrder.setOnClickListener(this);
		menuLogout.setOnClickListener(this);
		menuAbout.setOnClickListener(this);
		menuDownLoad.setOnClickListener(this);

		findViewById(R.id.layout_title_bar_left_menu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						leftMenu.openMenu(0);
					}
				});
		findViewById(R.id.title_bar_left_menu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						leftMenu.openMenu(0);
					}
				});
		findViewById(R.id.layout_title_bar_left_menu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						leftMenu.openMenu(0);
					}
				});

		findViewById(R.id.layout_title_bar_refresh).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						refreshVehicle();
					}
				});
		findViewById(R.id.title_bar_refresh).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						refreshVehicle();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 101 is passed straight to the map fragment; every other code takes the default
		// path.
		if (requestCode == 101) {
			taxiMapFragment.onActivityResult(requestCode, resultCode, intent);
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public void onClick(View v) {
		if (v == menuOrder) {
			Intent intent = new Intent(mContext, TaxiOrderListActivity.class);
			CommonUtils.startActivity((Activity) mContext, intent);

		} else if (v == menuLogout) {
			logoutDialog.show();
		} else if (v == menuAbout) {
			Intent intent = new Intent(MainViewPagerActivity.this, AboutActivity.class);
			CommonUtils.startActivity((Activity) mContext, intent);
		} else if (v == menuDownLoad) {
			Intent intent = new Intent(MainViewPagerActivity.this,
					DownLoadActivity.class);
			CommonUtils.startActivity((Activity) mContext, intent);
		}
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ib_back:
			finish();
			break;
		// Confirming logout clears the saved username, stops the after-login service, opens the
		// login screen, finishes this activity and then ends the whole process with System.exit.
		case R.id.dialog_button_ok:
			BaseApplication.mSpf.edit()
					.putString(Constant.UserInfo.USERNAME, "").commit();
			AfterLoginServiceUtil.exitService(mContext);
			logoutDialog.cancel();
			Intent intent = new Intent(this, LoginActivity.class);
			CommonUtils.startActivity((Activity) mContext, intent);
			CommonUtils.finishActivity(this);
			System.exit(0);
			break;
		case R.id.dialog_button_cancel:
			logoutDialog.cancel();
			break;
		default:
			break;
		}
	}

	public LeftMenu getLeftMenu() {
		return this.leftMenu;
	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// A press more than 2000 ms after the recorded one only shows the toast and records the
		// time. A press less than 2000 ms after it exits. For example, presses at 10 000 and 11
		// 500 ms exit. A gap of exactly 2000 ms matches neither branch, so nothing happens and the
		// time is not updated.
		if ((currentTime - lastBackTime) > 2000) {
			lastBackTime = currentTime;
			Toast.makeText(mContext, "再按一次退出程序！",
					Toast.LENGTH_SHORT).show();
		} else if ((currentTime - lastBackTime) < 2000) {
			AfterLoginServiceUtil.exitService(mContext);
			CommonUtils.finishActivity(this);
			System.exit(0);
		}

	}

	/**
	 * Reads the activity's own fragmentList and serves the fragments in list order, which here is
	 * one page, the map.
	 */
	class myPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList;

		public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;

		}

		@Override
		public Fragment getItem(int arg0) {

			// A null or empty list gives a null item and a count of 0.
			return fragmentList == null || fragmentList.size() == 0 ? null
					: fragmentList.get(arg0);
		}

		@Override
		public int getCount() {

			return fragmentList == null ? 0 : fragmentList.size();
		}

	}

	Dialog logoutDialog;

	private void chooseDialog() {
		// Read once in onCreate, so the prompt names the user saved at that moment.
		String usernameTemp = BaseApplication.mSpf.getString(
				Constant.UserInfo.USERNAME, "");
		logoutDialog = new Dialog(this, R.style.ChooseDialog);
		logoutDialog.setContentView(R.layout.dialog_choose);

		Button dialog_button_ok = (Button) logoutDialog
				.findViewById(R.id.dialog_button_ok);
		Button dialog_button_cancel = (Button) logoutDialog
				.findViewById(R.id.dialog_button_cancel);
		TextView dialog_title = (TextView) logoutDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_content = (TextView) logoutDialog
				.findViewById(R.id.dialog_content);

		dialog_title.setText("温馨提示");
		dialog_content.setText("确认注销" + usernameTemp + "用户？");
		// Both buttons route to this activity's onClick, where they are handled by view id.
		dialog_button_cancel.setOnClickListener(this);
		dialog_button_ok.setOnClickListener(this);
	}

	public interface OnRefreshViewListener {
		public void refresh();
	}

	public static final int HANDLER_REFRESH = 1010;
	/**
	 * Static, so it outlives any single instance; each call to bindRefreshHandler replaces it.
	 */
	private static Handler refreshHandler = null;

	public static void bindRefreshHandler(Handler handlder) {
		refreshHandler = handlder;
	}

	private void refreshVehicle() {
		// With no handler bound, refresh taps do nothing.
		if (refreshHandler != null) {
			Message msg1 = new Message();
			msg1.what = HANDLER_REFRESH;
			refreshHandler.sendMessage(msg1);
		}
	}

}
