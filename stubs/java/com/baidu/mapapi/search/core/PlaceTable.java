// Plain stand-in data for the Baidu Map SDK search services (no SDK class of this name),
// written for this project's build and tests.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The named places the geocoder and the suggestion search answer from, in BD-09. */
public final class PlaceTable {
	public static final class Place {
		public final String name, city, district;
		public final LatLng pt;

		Place(String name, String district, double lng, double lat) {
			this.name = name;
			this.city = "北京市";
			this.district = district;
			this.pt = new LatLng(lat, lng);
		}

		public String address() {
			return city + district + name;
		}
	}

	public static final List<Place> PLACES = Arrays.asList(
			new Place("天安门广场", "东城区", 116.410221, 39.910844),
			new Place("故宫", "东城区", 116.409812, 39.924042),
			new Place("王府井", "东城区", 116.423354, 39.919619),
			new Place("东单", "东城区", 116.430389, 39.916205),
			new Place("北京站", "东城区", 116.439942, 39.909727),
			new Place("前门", "东城区", 116.410325, 39.906945),
			new Place("西单", "西城区", 116.386356, 39.915357),
			new Place("景山公园", "西城区", 116.409309, 39.933143),
			new Place("北京西站", "丰台区", 116.334116, 39.901922));

	private PlaceTable() {
	}

	/** The place nearest to at, or null when none lies within maxMeters. */
	public static Place nearest(LatLng at, double maxMeters) {
		Place best = null;
		double bestD = maxMeters;
		for (Place p : PLACES) {
			double d = meters(at, p.pt);
			if (d <= bestD) {
				best = p;
				bestD = d;
			}
		}
		return best;
	}

	/** Places in the city whose name contains the keyword; none for an empty keyword. */
	public static List<Place> named(String keyword, String city) {
		List<Place> found = new ArrayList<Place>();
		if (keyword == null || keyword.trim().isEmpty())
			return found;
		for (Place p : PLACES) {
			if (p.name.contains(keyword.trim()) && (city == null || p.city.startsWith(city)))
				found.add(p);
		}
		return found;
	}

	/** Great-circle distance in metres. */
	public static double meters(LatLng a, LatLng b) {
		double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
		double dLa = la2 - la1, dLo = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
