package com.lanvenix.http;

/**
 * Thrown by WebService.getBody() when the body of its request cannot be built; the cause says why.
 */
public class BodyException extends Exception {
	private static final long serialVersionUID = 1L;

	public BodyException(Throwable cause) {
		super(cause);
	}
}
