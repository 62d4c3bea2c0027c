package com.valdano.ad.url;

import com.lanvenix.http.HttpUtil;

/**
 * Name/value pairs of an ad request, in the order they are added.
 */
public class UrlQueryParameters {
	private StringBuilder query = new StringBuilder();

	/**
	 * A null or empty value adds nothing, so an ad tag that is not set is left out of the URL.
	 */
	public UrlQueryParameters add(String name, String value) {
		if (value != null && value.length() != 0) {
			if (query.length() != 0) {
				query.append('&');
			}
			query.append(HttpUtil.urlEncode(name)).append('=').append(HttpUtil.urlEncode(value));
		}
		return this;
	}

	/**
	 * The pairs as "name1=value1&name2=value2", encoded.
	 */
	@Override
	public String toString() {
		return query.toString();
	}
}
