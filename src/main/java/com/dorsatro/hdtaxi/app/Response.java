/*
 * Holds an HTTP status code and the body read into a string once at construction, and hands that
 * text to JSONUtil when a typed object is asked for.
 */
package com.dorsatro.hdtaxi.app;

import com.dorsatro.hdtaxi.util.JSONUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class Response {

	private int statusCode;
	private String response;

	public Response() {
	}

	public Response(HttpEntity res, int statusCode) {
		this.statusCode = statusCode;
		try {
			String charSet = EntityUtils.getContentCharSet(res);
			// With no declared charset the body is decoded as UTF-8; otherwise EntityUtils uses
			// the entity's own charset.
			if (charSet == null) {
				response = EntityUtils.toString(res, "UTF-8");
			} else {
				response = EntityUtils.toString(res);
			}
		} catch (IOException e) {
			// On a read failure response stays null, so asString returns null.
			e.printStackTrace();
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return response;
	}

	public <T> T asObject(Class<T> clz) {
		return JSONUtil.fromJson(response, clz);
	}

}
