/*
 * Reads the device's build fields once, when the class loads, so every profile built in this
 * process reports the same brand, device, model, release and build id.
 */
package com.tallavex.android;

import android.os.Build;

/**
 * Device details reported with every profile.
 */
public class TallavexConstants {
	public static final String DEVICE_BUILD_BRAND = Build.BRAND;
	public static final String DEVICE_BUILD_DEVICE = Build.DEVICE;
	public static final String DEVICE_BUILD_MODEL = Build.MODEL;
	public static final String DEVICE_BUILD_PRODUCT = Build.PRODUCT;
	public static final String DEVICE_BUILD_VERSION = Build.VERSION.RELEASE;
	public static final String DEVICE_BUILD_ID = Build.ID;
}
