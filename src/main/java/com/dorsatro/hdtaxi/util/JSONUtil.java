/*
 * Shared Gson for converting between JSON text and objects; text that cannot be parsed yields
 * null.
 */
package com.dorsatro.hdtaxi.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON 与对象互转
 */
public class JSONUtil {
	private static final Gson gson = new Gson();

	/** 文本无法解析时返回 null */
	public static <T> T fromJson(String json, Class<T> clz) {
		try {
			// A null json string also returns null.
			return gson.fromJson(json, clz);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
}
