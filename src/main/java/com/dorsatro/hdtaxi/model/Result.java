/*
 * Server response wrapper whose data stays an untyped JSON tree until a caller converts it, by
 * class or by TypeToken for generic types such as lists.
 */
package com.dorsatro.hdtaxi.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

/**
 * 接口应答：code 为 0 表示成功，msg 为提示，data 为业务数据
 */
public class Result {
	private static final Gson gson = new Gson();
	private int code;
	private String msg;
	private JsonElement data;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public <T> T getData(Class<T> clz) {
		// An absent data element yields null.
		return gson.fromJson(data, clz);
	}

	public <T> T getData(TypeToken<T> type) {
		return gson.fromJson(data, type.getType());
	}
}
