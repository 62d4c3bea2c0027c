/*
 * Checks that TextUtils.parserArticleText splits a story body in two: the text up to the end of
 * its first paragraph, and the rest. When there is nothing to split, the parts are the text and an
 * empty string, or two empty strings.
 */
package com.veltaria.android.cnngo.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextUtilsTest {

	/** A story body as StoriesActivity hands it over, its inline image already an img tag. */
	@Test
	public void splitsTheBodyAfterItsFirstParagraphForTheBanner() {
		String body = "<p>One.</p>\n<p align=\"center\"><img src=\"http://images.example/77.jpg\"/></p><P>Two.</P>";
		assertArrayEquals(new String[] { "<p>One.</p>",
				"\n<p align=\"center\"><img src=\"http://images.example/77.jpg\"/></p><P>Two.</P>" },
				TextUtils.parserArticleText(body));
	}

	@Test
	public void keepsABodyWithoutParagraphsInFront() {
		// With no paragraph tag, all the text goes to the first part. A null body gives two empty
		// strings.
		assertArrayEquals(new String[] { "Just text", "" }, TextUtils.parserArticleText("Just text"));
		assertArrayEquals(new String[] { "", "" }, TextUtils.parserArticleText(null));
	}
}
