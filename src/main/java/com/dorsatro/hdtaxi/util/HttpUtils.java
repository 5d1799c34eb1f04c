/*
 * Posts a UTF-8 JSON body to a URL with a new client and returns the body text only for status
 * 200. Any other status gives null, and network errors propagate as exceptions.
 */
package com.dorsatro.hdtaxi.util;

import com.dorsatro.hdtaxi.app.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

	/**
	 * 以 POST 提交 json，返回应答正文；应答码不是 200 时返回 null
	 */
	public static String jsonStrRequest(String url, String json) throws Exception {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(post);
			Response response = new Response(httpResponse.getEntity(), httpResponse.getStatusLine().getStatusCode());
			// A 404 or a 500 returns null, so callers must tell null apart from an empty body.
			return response.getStatusCode() == HttpStatus.SC_OK ? response.asString() : null;
		} finally {
			// 每次请求一个客户端，用完即关闭其连接
			client.getConnectionManager().shutdown();
		}
	}
}
