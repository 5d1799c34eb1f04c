// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.util.ArrayList;
import java.util.List;

/** Suggestions from the place table: places whose name contains the keyword. */
public class SuggestionSearch {
	private OnGetSuggestionResultListener listener;
	private boolean destroyed;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	/** Looks the keyword up now and posts the result on the main thread; false if not sent. */
	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (destroyed || option == null)
			return false;
		List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
		for (PlaceTable.Place p : PlaceTable.named(option.keyword, option.city)) {
			SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
			info.key = p.name;
			info.city = p.city;
			info.district = p.district;
			info.pt = p.pt;
			list.add(info);
		}
		final SuggestionResult result = new SuggestionResult(
				list.isEmpty() ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR, list);
		final OnGetSuggestionResultListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed)
						l.onGetSuggestionResult(result);
				}
			});
		}
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
