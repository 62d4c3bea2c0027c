/*
 * Asks the bit.ly v3 shorten API for a short link. getShortURL builds the query string, read
 * collects the whole JSON reply as UTF-8 text, and the link under data.url is returned only when
 * status_code is 200; any other status, or a failed connection, throws.
 */
package com.veltaria.android.cnngo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Short links from the bit.ly shorten API, for the shared stories.
 */
public class Bitly {

	private static final String SHORTEN_URL = "http://api.bit.ly/v3/shorten";
	private static final String LOGIN = "YOUR_BITLY_LOGIN";
	private static final String API_KEY = "YOUR_BITLY_API_KEY";

	/**
	 * The short link of url. Throws when the service cannot be reached or refuses the request.
	 */
	public static String getShortURL(URL url) throws Exception {
		// Only the long URL is URL-encoded; the login and key go into the query as they are.
		String request = SHORTEN_URL + "?login=" + LOGIN + "&apiKey=" + API_KEY + "&longUrl="
				+ URLEncoder.encode(url.toString(), "UTF-8") + "&format=json";
		HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// On an HTTP error status, getInputStream throws an IOException before any JSON is
			// parsed.
			JSONObject json = new JSONObject(read(connection.getInputStream()));
			if (json.getInt("status_code") != 200) {
				throw new IOException("bit.ly: " + json.optString("status_txt"));
			}
			return json.getJSONObject("data").getString("url");
		} finally {
			// Sits in finally, so the connection is released whether the reply parsed, failed or
			// was refused.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// Copies 1024 bytes at a time until read returns -1 at the end of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
