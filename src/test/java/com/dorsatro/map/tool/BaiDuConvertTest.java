/*
 * Checks the conversion between GPS (WGS-84) and Baidu (BD-09) coordinates. It converts one
 * Beijing point each way and compares it with known values within about 5 m, then runs a Shanghai
 * round trip that must come back within 1e-7 degrees.
 */
package com.dorsatro.map.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaiDuConvertTest {
	/** About 5 m in degrees at Beijing. */
	private static final double METRES_5 = 5e-5;

	@Test
	public void cityPointConvertsBothWaysWithinMetres() {
		// WGS-84 116.404, 39.915 is GCJ-02 116.41024449916938, 39.91640428150164, which is BD-09 116.416627, 39.922700
		String[] baidu = BaiDuConvert.GpsToBaidu("116.404", "39.915");
		// GpsToBaidu takes and returns strings, so the result is parsed before comparing.
		assertEquals(116.416627, Double.parseDouble(baidu[0]), METRES_5);
		assertEquals(39.922700, Double.parseDouble(baidu[1]), METRES_5);

		// The reverse conversion is fed the expected BD-09 value, not the computed one, so each
		// direction is checked on its own.
		Double[] gps = BaiDuConvert.BaiduToGps(116.416627, 39.922700);
		assertEquals(116.404, gps[0], METRES_5);
		assertEquals(39.915, gps[1], METRES_5);
	}

	@Test
	public void roundTripReturnsTheStart() {
		String[] baidu = BaiDuConvert.GpsToBaidu("121.4737", "31.2304");
		Double[] gps = BaiDuConvert.BaiduToGps(Double.parseDouble(baidu[0]), Double.parseDouble(baidu[1]));
		// The round trip's 1e-7 tolerance, far tighter than 5 m, requires the reverse conversion
		// to undo the forward one almost exactly.
		assertEquals(121.4737, gps[0], 1e-7);
		assertEquals(31.2304, gps[1], 1e-7);
	}
}
