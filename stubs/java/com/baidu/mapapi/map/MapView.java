// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Child 0 is the map surface, child 1 the logo (the app removes child 1). */
public class MapView extends FrameLayout {
	private final BaiduMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new View(context)); // map surface
		addView(new View(context)); // logo
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing is drawn by this stand-in, so there is no scale control to show. */
	public void showScaleControl(boolean show) {
	}

	/** Nothing is drawn by this stand-in, so there are no zoom controls to show. */
	public void showZoomControls(boolean show) {
	}

	/** Nothing is drawn, so there is no drawing to resume. */
	public void onResume() {
	}

	/** Nothing is drawn, so there is no drawing to pause. */
	public void onPause() {
	}

	/** Releases the map: its overlays, info window and listeners. */
	public void onDestroy() {
		map.clear();
		map.setOnMarkerClickListener(null);
		map.setOnMapClickListener(null);
	}
}
