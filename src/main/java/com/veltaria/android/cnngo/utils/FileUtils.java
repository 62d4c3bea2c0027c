package com.veltaria.android.cnngo.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's files on the external storage: the downloaded images, one file per URL.
 */
public class FileUtils {

	private static FileUtils fileUtils = new FileUtils();

	public static FileUtils getInstance() {
		return fileUtils;
	}

	public boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The local file for an image URL, named by the MD5 of the URL under cnngo/images. The
	 * folder is created when missing.
	 */
	public String getSavePath(String url) {
		File dir = new File(Environment.getExternalStorageDirectory(), "cnngo/images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, MD5Utils.md5(url)).getAbsolutePath();
	}
}
