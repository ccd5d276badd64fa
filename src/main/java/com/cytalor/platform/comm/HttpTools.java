/*
 * Blocking HTTP helpers. httpPost sends form data and parses the JSON answer, and readAll, also
 * used by Tools, drains a stream and closes it. Each post waits up to 15 s to connect and 15 s to
 * read.
 */
package com.cytalor.platform.comm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpTools {

	/**
	 * Posts the map form-encoded and answers the JSON object the server sends back; null on any
	 * failure.
	 */
	public static JSONObject httpPost(String url, HashMap<String, String> map) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined with & in HashMap order, so the field order is not fixed. A null
			// value is sent empty: {a=1, b=null} gives a=1&b= in some order.
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			String answer = new String(readAll(conn.getInputStream()), "UTF-8");
			conn.disconnect();
			LogHelp.i("httpPost", url + " -> " + answer);
			// An answer that is not a JSON object also lands in the catch and gives null.
			return new JSONObject(answer);
		} catch (Exception e) {
			LogHelp.i("httpPost", url + " failed: " + e);
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Stops when read returns -1 at the end of the stream; the input stream is closed before
		// the bytes are returned.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
