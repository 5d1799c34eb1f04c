/*
 * Address suggestion: a name, a district line and a Location with longitude and latitude as
 * strings. It is Serializable so it can be put into an Intent extra.
 */
package com.dorsatro.hdtaxi.model;

import java.io.Serializable;

/**
 * 地址搜索的提示项，坐标为百度坐标的文本
 */
public class SuggestAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String district;
	private Location location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Coordinates are kept as text; TaxiAddressActivity fills them with String.valueOf of the
	 * suggestion point.
	 */
	public static class Location implements Serializable {
		private static final long serialVersionUID = 1L;
		private String lng;
		private String lat;

		public String getLng() {
			return lng;
		}

		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getLat() {
			return lat;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}
	}
}
