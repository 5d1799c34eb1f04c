/*
 * Converts coordinates between WGS-84, GCJ-02 and BD-09. The forward path parses the text, runs
 * WGS-84 to GCJ-02 and then GCJ-02 to BD-09. The way back has no exact inverse. It takes a
 * closed-form first guess and refines it with invert, which runs the forward step again and again
 * and subtracts the error each time. It does this first for the BD-09 stage and then for the
 * GCJ-02 stage. Points outside a bounding box around China are left unshifted by the WGS-84 step.
 */
package com.dorsatro.map.tool;

/**
 * 坐标转换: GPS (WGS-84) <-> 火星坐标 (GCJ-02) <-> 百度坐标 (BD-09)。
 */
public class BaiDuConvert {
	private static final double PI = Math.PI;
	private static final double X_PI = PI * 3000.0 / 180.0;
	private static final double A = 6378245.0; // 克拉索夫斯基椭球长半轴
	private static final double EE = 0.00669342162296594323; // 偏心率平方
	private static final double EPS = 1e-9;

	/**
	 * GPS 经纬度文本 -> 百度经纬度文本 {lon, lat}; 无法解析时返回空数组。
	 */
	public static String[] GpsToBaidu(String lon, String lat) {
		double x, y;
		// Null or non-numeric text throws a RuntimeException here, and the method then returns an
		// empty array instead of failing.
		try {
			x = Double.parseDouble(lon.trim());
			y = Double.parseDouble(lat.trim());
		} catch (RuntimeException e) {
			return new String[0];
		}
		// The order matters: the GCJ-02 shift is applied first, then the BD-09 transform is
		// applied to its result.
		double[] bd = gcjToBd(wgsToGcj(x, y));
		return new String[] { String.valueOf(bd[0]), String.valueOf(bd[1]) };
	}

	/**
	 * 百度经纬度 -> GPS 经纬度 {lon, lat}: 先用逆公式估算, 再反复用正向变换修正到 1e-9 度以内。
	 */
	public static Double[] BaiduToGps(double lon, double lat) {
		double[] target = { lon, lat };
		// First this finds the GCJ-02 point whose BD-09 image is the input, starting from the
		// approximate closed-form inverse.
		double[] gcj = invert(bdToGcj(lon, lat), target, false);
		// The GCJ-02 point serves as both start and target, because the WGS-84 point that maps to
		// it lies close to it.
		double[] wgs = invert(gcj, gcj, true);
		return new Double[] { wgs[0], wgs[1] };
	}

	/** 求 forward(p) = target 的 p, 从 target 附近的 start 起迭代。 */
	private static double[] invert(double[] start, double[] target, boolean wgs) {
		double[] p = { start[0], start[1] };
		// The loop runs at most 50 rounds and stops once both errors are under 1e-9 degrees; if it
		// never gets there, the last estimate is returned.
		for (int i = 0; i < 50; i++) {
			double[] f = wgs ? wgsToGcj(p[0], p[1]) : gcjToBd(p);
			double dx = f[0] - target[0], dy = f[1] - target[1];
			if (Math.abs(dx) < EPS && Math.abs(dy) < EPS)
				break;
			// Each round subtracts the error in the output from the input, which closes in on the
			// answer because the forward map is close to identity plus a slowly changing offset.
			p[0] -= dx;
			p[1] -= dy;
		}
		return p;
	}

	/** WGS-84 -> GCJ-02, 国外坐标原样返回。 */
	private static double[] wgsToGcj(double lon, double lat) {
		// Outside the box the map is the identity, so invert stops after its first check.
		if (outOfChina(lon, lat))
			return new double[] { lon, lat };
		// Both polynomials take the point shifted by 105 degrees of longitude and 35 of latitude.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The offsets are turned into degrees. Latitude is divided by the meridian radius
		// a(1-e²)/(1-e² sin²φ)^1.5, and longitude by the parallel radius a cos φ/√(1-e² sin²φ).
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	/** GCJ-02 -> BD-09。 */
	private static double[] gcjToBd(double[] gcj) {
		double x = gcj[0], y = gcj[1];
		// Longitude and latitude are treated as plane x and y, so the radius and the angle are
		// each nudged and the result is then shifted.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	/** BD-09 -> GCJ-02 逆公式 (近似, 由 invert 修正)。 */
	private static double[] bdToGcj(double lon, double lat) {
		// The shift is undone first and the nudges are worked out at the shifted point, so the
		// result is only close, which is why invert refines it.
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta), z * Math.sin(theta) };
	}

	private static boolean outOfChina(double lon, double lat) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
				+ 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}
