package com.lanvenix.http;

import java.util.HashMap;

/**
 * A failed load: the domain that raised it (e.g. HttpManager.ERROR_DOMAIN), its code and a
 * description, with the exception that caused it and any values attached to it (such as the body
 * and status of a bad response).
 */
public class Error extends Exception {
	private static final long serialVersionUID = 1L;

	private final String domain;
	private final int code;
	private final String description;
	private HashMap<String, Object> values = null;

	public Error(String domain, int code, String description) {
		this(domain, code, description, null);
	}

	public Error(String domain, int code, String description, Throwable cause) {
		super(description, cause);
		this.domain = domain;
		this.code = code;
		this.description = description;
	}

	public synchronized void addValue(String key, Object value) {
		if (values == null) {
			values = new HashMap<String, Object>();
		}
		values.put(key, value);
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return domain + " " + code + ": " + description;
	}
}
