/*
 * Static helpers that look up the active network through ConnectivityManager and URL-encode
 * strings as UTF-8.
 */
package com.lanvenix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtil {
	
	public static boolean isConnected(Context context) {
		return getConnectedNetwork(context) != null;
	}
	
	
	/**
	 * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; an unsupported-encoding failure
	 * returns an empty string.
	 */
	public static String urlEncode(String stringToEncode) 	{
		String retVal = "";
		
		try {
			retVal =  URLEncoder.encode(stringToEncode,"utf-8");
		} catch (UnsupportedEncodingException e) {
			retVal =  "";
			e.printStackTrace();
		}
		
		return retVal;
	}

	public static boolean isConnectedWiFi(Context context) {
		NetworkInfo network = getConnectedNetwork(context);
		if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	
	public static NetworkInfo getConnectedNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager )context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A network that exists but isn't connected counts as none, so isConnected and
		// isConnectedWiFi reduce to this null check.
		if (network == null || !network.isConnected())
			return null;
		else
			return network;
	}
}
