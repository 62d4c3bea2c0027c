package com.veltaria.android.cnngo.service;

import android.app.Activity;
import android.util.Log;

/**
 * Install tracking for the InMobi ad network. No InMobi SDK is part of the app, so the launch is
 * only logged.
 */
public class InmobiService {

	public static void InMobiAndroidTrack(Activity activity) {
		Log.d("CNNGo", "InMobi track: " + activity.getPackageName());
	}
}
