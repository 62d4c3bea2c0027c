package com.veltaria.android.cnngo.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.utils.CnngoThreadPoolExecutor;
import com.veltaria.android.cnngo.utils.FileUtils;
import com.veltaria.android.cnngo.utils.MD5Utils;
import com.veltaria.android.cnngo.utils.ThreadPoolTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The images of the stories and ads: kept in ImageCache under the MD5 of their URL, and on the
 * external storage at FileUtils.getSavePath(url). Downloads go through CnngoService.
 */
public class ImageService {

	/** URLs already queued on the shared pool, so each is downloaded once */
	private static final Set<String> queued = new HashSet<String>();

	public static boolean isImageExists(String url) {
		return url != null && new File(FileUtils.getInstance().getSavePath(url)).exists();
	}

	/**
	 * The item's big (bPath) or small (sPath) image from the cache or the storage, else null.
	 */
	public static Bitmap getShowBitmap(Item item, boolean large) {
		if (item == null) {
			return null;
		}
		String url = large ? item.bPath : item.sPath;
		return url == null ? null : getCachedBitmap(url, large);
	}

	/**
	 * As getShowBitmap; when the image is not loaded yet it is queued for download, once, and
	 * the handler hears when it is ready (what 3, and 2 for a big image).
	 */
	public static Bitmap getShowBitmap(Item item, boolean large, Handler handler) {
		Bitmap bitmap = getShowBitmap(item, large);
		if (bitmap == null && item != null) {
			String url = large ? item.bPath : item.sPath;
			if (url != null) {
				synchronized (queued) {
					if (!queued.add(url)) {
						return null;
					}
				}
				CnngoThreadPoolExecutor.getCommonInstance().execute(
						new ThreadPoolTask(url, large, handler, large ? 2 : -1));
			}
		}
		return bitmap;
	}

	/**
	 * Downloads and decodes an ad image; null when there is no ad.
	 */
	public static Bitmap getADImage(String url) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		byte[] data = CnngoService.getInstance().downloadImage(url);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The image at url from the storage, else downloaded and stored; decoded and cached. Runs in
	 * the background.
	 */
	public static Bitmap downloadImage(String url, boolean large) {
		String savePath = FileUtils.getInstance().getSavePath(url);
		File file = new File(savePath);
		byte[] data = null;
		if (!file.exists()) {
			data = CnngoService.getInstance().downloadImage(url);
			saveFile(file, data);
		}
		Bitmap bitmap = large ? getLargeBitmap(savePath) : getSmallBitmap(savePath);
		if (bitmap == null && data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		ImageCache.getInstance().putImageToCache(MD5Utils.md5(url), bitmap);
		return bitmap;
	}

	/**
	 * Stores a downloaded image under its URL, so isImageExists finds it, and caches it.
	 */
	public static void downloadBitmap(Bitmap bitmap, String url) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(FileUtils.getInstance().getSavePath(url));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e("CNNGo", "image not stored: " + url, e);
		} finally {
			close(out);
		}
		ImageCache.getInstance().putImageToCache(MD5Utils.md5(url), bitmap);
	}

	public static Bitmap getShowGalleryItemSmallBitmap(String url) {
		return getCachedBitmap(url, false);
	}

	public static Bitmap getShowGalleryItemBigBitmap(String url) {
		return getCachedBitmap(url, true);
	}

	public static Bitmap getLargeBitmap(String localFile) {
		return decodeFile(localFile, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Thumbnails take half the memory of the big images.
	 */
	public static Bitmap getSmallBitmap(String localFile) {
		return decodeFile(localFile, Bitmap.Config.RGB_565);
	}

	public static void releaseBitmapList(HashMap<String, Bitmap> bitmaps) {
		if (bitmaps == null) {
			return;
		}
		for (Bitmap bitmap : bitmaps.values()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
	}

	private static Bitmap getCachedBitmap(String url, boolean large) {
		String key = MD5Utils.md5(url);
		Bitmap bitmap = ImageCache.getInstance().getImageFromCache(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		if (!isImageExists(url)) {
			return null;
		}
		String localFile = FileUtils.getInstance().getSavePath(url);
		bitmap = large ? getLargeBitmap(localFile) : getSmallBitmap(localFile);
		ImageCache.getInstance().putImageToCache(key, bitmap);
		return bitmap;
	}

	private static Bitmap decodeFile(String localFile, Bitmap.Config config) {
		if (localFile == null || !new File(localFile).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		try {
			return BitmapFactory.decodeFile(localFile, options);
		} catch (OutOfMemoryError e) {
			Log.e("CNNGo", "image too large: " + localFile, e);
			return null;
		}
	}

	private static void saveFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			Log.e("CNNGo", "image not stored: " + file, e);
		} finally {
			close(out);
		}
	}

	private static void close(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.e("CNNGo", "close", e);
			}
		}
	}
}
