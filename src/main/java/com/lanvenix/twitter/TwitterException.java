package com.lanvenix.twitter;

/**
 * A Twitter call that failed; the message is the text to show the user.
 */
public class TwitterException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public TwitterException(String message) 
	{
		super(message);
	}

	public TwitterException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
