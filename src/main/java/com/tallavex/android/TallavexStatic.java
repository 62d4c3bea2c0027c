package com.tallavex.android;

import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers for timestamps and connection-type labels.
 */
public class TallavexStatic {
	/**
	 * Return UTC date/time
	 * @return UTC Date/Time
	 */
	public static Date GetUTCDate() {
	    Date d = new Date();
	    TimeZone tz = TimeZone.getDefault();

	    // Returns date in UTC as if it within the current time-zone
	    return new Date( d.getTime() + (tz.getOffset(d.getTime()) * -1));

	}	
	
	/**
	 * Derrive connection type keyword
	 * @param connectionType Numeric connection type
	 * @return Human-readable connection type
	 */
	public static String ConnectionType(int connectionType) {
		String connectionTypeName = "OTHER";
		
		// Only GPRS, EDGE and UMTS count as OPERATOR. Every other code, including newer network
		// types, falls through to "OTHER".
		switch (connectionType) {
			case -999:
				connectionTypeName = "WIFI";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				connectionTypeName = "OPERATOR";
				break;
		}
		
		return connectionTypeName;
	}
	
	/**
	 * Derrive human-readable operator connection type from keywords
	 * @param operatorConnectionType Numeric operator connection type
	 * @return Human-readable operator connection type
	 */
	public static String OperatorConnectionType(int operatorConnectionType) {
		String operatorConnectionTypeString = "OTHER";
		
		// Any code other than these three yields "OTHER".
		switch (operatorConnectionType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				operatorConnectionTypeString = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				operatorConnectionTypeString = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				operatorConnectionTypeString = "UMTS";
				break;
		}
		
		return operatorConnectionTypeString;
	}
}
