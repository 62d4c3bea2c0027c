/*
 * Normalises URL text by trimming it and turning spaces into %20, then decoding percent escapes as
 * UTF-8. URLDecode returns null if decoding fails.
 */
package com.veltaria.android.cnngo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLHelperUtils {
	
	public static String urlSpaceTo20(String path) {
		return path.trim().replace(" ", "%20");
	}
	
	public static String URLDecode(String path) {
		String s = null;
		try {
			s = URLDecoder.decode(urlSpaceTo20(path), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return s;
	}
}
