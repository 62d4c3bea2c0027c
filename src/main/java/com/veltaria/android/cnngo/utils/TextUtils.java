package com.veltaria.android.cnngo.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Article body helpers (not android.text.TextUtils).
 */
public class TextUtils {

	private static final Pattern PARAGRAPH_END = Pattern.compile("</p>", Pattern.CASE_INSENSITIVE);

	/**
	 * Splits an HTML body after its first paragraph, where the story's banner ad goes:
	 * {front, after}. A body without a paragraph end is all front; a null body gives two empty
	 * parts.
	 */
	public static String[] parserArticleText(String htmlBody) {
		if (htmlBody == null) {
			return new String[] { "", "" };
		}
		Matcher matcher = PARAGRAPH_END.matcher(htmlBody);
		if (!matcher.find()) {
			return new String[] { htmlBody, "" };
		}
		return new String[] { htmlBody.substring(0, matcher.end()), htmlBody.substring(matcher.end()) };
	}
}
