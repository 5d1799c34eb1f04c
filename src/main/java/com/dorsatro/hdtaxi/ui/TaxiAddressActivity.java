/*
 * Pickup address search. Each text change sends a suggestion request for the trimmed text in the
 * fixed city. Results arrive in onGetSuggestionResult, become SuggestAddress items, and reach the
 * screen through showList, which refills the list the adapter shares. Tapping an item returns it
 * as the taxi_address extra with RESULT_OK; the back controls return RESULT_CANCELED. The
 * suggestion search is created in onCreate and destroyed in onDestroy.
 */
package com.dorsatro.hdtaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.adapter.SuggestAddressAdapter;
import com.dorsatro.hdtaxi.model.SuggestAddress;
import com.dorsatro.hdtaxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索上车地址：输入时联想，选中后返回（百度坐标）
 */
public class TaxiAddressActivity extends Activity implements View.OnClickListener,
		OnGetSuggestionResultListener {
	/**
	 * Every suggestion request is limited to this city.
	 */
	private static final String CITY = "北京";
	private EditText et_search;
	private ListView search_lv;
	private SuggestionSearch mSuggestionSearch;
	/**
	 * The adapter holds this same list object, so showList changes it in place instead of
	 * replacing it.
	 */
	private ArrayList<SuggestAddress> addressList = new ArrayList<SuggestAddress>();
	private SuggestAddressAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxiaddress);
		et_search = (EditText) findViewById(R.id.et_search);
		search_lv = (ListView) findViewById(R.id.search_lv);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.ib_back).setOnClickListener(this);

		adapter = new SuggestAddressAdapter(this, addressList);
		search_lv.setAdapter(adapter);
		search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// SuggestAddress is Serializable, which this putExtra overload needs; the caller
				// reads it back under the key taxi_address.
				intent.putExtra("taxi_address", adapter.getItem(position));
				setResult(RESULT_OK, intent);
				CommonUtils.finishActivity(TaxiAddressActivity.this);
			}
		});

		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString().trim();
				// Input of only whitespace counts as empty: the list is cleared and no request is
				// sent.
				if (key.length() == 0) {
					showList(null);
					return;
				}
				mSuggestionSearch.requestSuggestion(new SuggestionSearchOption()
						.keyword(key).city(CITY));
			}
		});
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// 输入已清空时丢弃迟到的结果
		if (res == null || res.error != SearchResult.ERRORNO.NO_ERROR
				|| et_search.getText().toString().trim().length() == 0) {
			showList(null);
			return;
		}
		List<SuggestAddress> list = new ArrayList<SuggestAddress>();
		List<SuggestionResult.SuggestionInfo> all = res.getAllSuggestions();
		if (all != null) {
			for (SuggestionResult.SuggestionInfo info : all) {
				// Entries without a key or a point are skipped, so the shown list can be shorter
				// than the returned suggestions, or empty.
				if (info.key == null || info.pt == null) {
					continue;
				}
				SuggestAddress address = new SuggestAddress();
				address.setName(info.key);
				// Missing parts become empty; a city with a null district gives just the city
				// name.
				address.setDistrict((info.city == null ? "" : info.city)
						+ (info.district == null ? "" : info.district));
				SuggestAddress.Location location = new SuggestAddress.Location();
				// Stored as decimal text; for example 116.4 becomes the string 116.4.
				location.setLng(String.valueOf(info.pt.longitude));
				location.setLat(String.valueOf(info.pt.latitude));
				address.setLocation(location);
				list.add(address);
			}
		}
		showList(list);
	}

	private void showList(List<SuggestAddress> list) {
		// Clearing first means a null argument leaves the list empty.
		addressList.clear();
		if (list != null) {
			addressList.addAll(list);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 返回
		case R.id.ib_back:
			setResult(RESULT_CANCELED);
			CommonUtils.finishActivity(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy, matching its creation in onCreate.
		mSuggestionSearch.destroy();
		super.onDestroy();
	}
}
