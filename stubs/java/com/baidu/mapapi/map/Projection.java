// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Web-Mercator around the status target, which sits at (cx, cy);
 * 256 * 2^zoom / 360 pixels per degree of longitude, y grows southwards.
 */
public final class Projection {
	private final LatLng center;
	private final double scale;
	private final int cx, cy;

	Projection(MapStatus status, int cx, int cy) {
		this.center = status.target;
		this.scale = 256 * Math.pow(2, status.zoom) / 360;
		this.cx = cx;
		this.cy = cy;
	}

	public Point toScreenLocation(LatLng ll) {
		double x = cx + (ll.longitude - center.longitude) * scale;
		double y = cy + (mercator(center.latitude) - mercator(ll.latitude)) * scale;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point p) {
		double lng = center.longitude + (p.x - cx) / scale;
		double m = mercator(center.latitude) - (p.y - cy) / scale;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(m))) - Math.PI / 2);
		return new LatLng(lat, lng);
	}

	/** Mercator northing of a latitude, in degrees. */
	private static double mercator(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}
}
