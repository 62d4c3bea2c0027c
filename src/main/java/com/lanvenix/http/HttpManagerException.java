package com.lanvenix.http;

/**
 * Thrown by HttpManager when it is called with arguments it cannot use.
 */
public class HttpManagerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HttpManagerException(String message) {
		super(message);
	}
}
