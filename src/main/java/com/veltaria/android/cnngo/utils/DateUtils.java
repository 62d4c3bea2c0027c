package com.veltaria.android.cnngo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * The byline date of a story, e.g. "October 14, 2011", from its created time in Unix seconds.
	 */
	public static String getArticleDate(int created) {
		return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(created * 1000L));
	}
}
