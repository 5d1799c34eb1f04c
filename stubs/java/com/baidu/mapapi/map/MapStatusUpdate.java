// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Changes the target and/or the zoom; null target or NaN zoom keeps the old value. */
public final class MapStatusUpdate {
	private final LatLng target;
	private final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus old) {
		return new MapStatus(target != null ? target : old.target,
				Float.isNaN(zoom) ? old.zoom : zoom);
	}
}
