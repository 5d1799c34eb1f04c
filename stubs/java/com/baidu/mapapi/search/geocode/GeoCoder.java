// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

/** Reverse geocoding from the place table: the nearest place within 3 km. */
public class GeoCoder {
	private static final double MAX_METERS = 3000;
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Looks the place up now and posts the result on the main thread; false if not sent. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null || option.location == null)
			return false;
		PlaceTable.Place p = PlaceTable.nearest(option.location, MAX_METERS);
		final ReverseGeoCodeResult result = p == null
				? new ReverseGeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null)
				: new ReverseGeoCodeResult(ERRORNO.NO_ERROR, p.address());
		final OnGetGeoCoderResultListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed)
						l.onGetReverseGeoCodeResult(result);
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
