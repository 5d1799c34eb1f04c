/*
 * Feeds suggested addresses to a list view, one row per entry of the list given to the
 * constructor, showing each entry's name and district. getView inflates the row layout only when
 * no recycled view is offered and keeps the row's two text views in a ViewHolder stored as the
 * view's tag, so later reuse skips the lookups.
 */
package com.dorsatro.hdtaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.model.SuggestAddress;

import java.util.ArrayList;

/**
 * 自动提示、搜索地址的适配器
 * 
 */
public class SuggestAddressAdapter extends BaseAdapter {
	private ArrayList<SuggestAddress> data;
	private Context mContext;

	public SuggestAddressAdapter(Context context,
			ArrayList<SuggestAddress> result) {
		// The caller's list is held as is, not copied, so entries the caller adds or removes are
		// what the adapter reads on the next layout pass.
		data = result;
		mContext = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public SuggestAddress getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SuggestAddress model = getItem(position); // 当前项的数据
		ViewHolder viewHolder;
		// Inflate and look up views only for a fresh row; a recycled row already carries its
		// holder as its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.navi_setaddress_suggestlist_item, null);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.districts = (TextView) convertView
					.findViewById(R.id.tv_district);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(model.getName());
		viewHolder.districts.setText(model.getDistrict());

		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView districts;
	}
}
