/*
 * First-run guide that builds one full-screen image page and one indicator dot for each entry in
 * GUIDES. A ViewPager pages through the images, and the dots follow the selected page. The
 * layout's button calls startLogin, which opens the login screen and finishes this activity so
 * Back does not return to the guide.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次运行的引导页，结束后进入登录界面
 */
public class GuideActivity extends Activity {
	/**
	 * Page count and dot count both come from this array, so adding or removing a drawable here
	 * changes both.
	 */
	private static final int[] GUIDES = { R.drawable.guide_1, R.drawable.guide_2,
			R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5 };
	private ViewPager viewPager;
	private LinearLayout dotLayout;
	private List<ImageView> pages = new ArrayList<ImageView>();
	private List<ImageView> dots = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.switchLayoutID);
		dotLayout = (LinearLayout) findViewById(R.id.linerLayoutID);
		// pages and dots are filled in the same loop, so index i in one matches index i in the
		// other.
		for (int res : GUIDES) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(res);
			pages.add(page);
			ImageView dot = new ImageView(this);
			dot.setPadding(5, 0, 5, 0);
			dotLayout.addView(dot);
			dots.add(dot);
		}
		viewPager.setAdapter(new GuideAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// onPageSelected does not fire for the initial page, so the first dot is set here.
		showDot(0);
	}

	// 当前页白点，其余黑点
	private void showDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? R.drawable.guide_dot_white
					: R.drawable.guide_dot_black);
		}
	}

	/**
	 * 布局中按钮的onClick
	 */
	public void startLogin(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		CommonUtils.startActivity(this, intent);
		finish();
	}

	class GuideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same ImageView instances are reused; destroyItem removes each one from the
			// container, so it can be added again later without already having a parent.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
