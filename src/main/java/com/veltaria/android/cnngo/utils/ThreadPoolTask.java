/*
 * Downloads an image to local storage unless a copy is already saved, then decodes it at large or
 * small size and stores the bitmap in the shared image cache under the MD5 of its URL. After that
 * it notifies whichever listeners were supplied: a gallery adapter refreshed on the main thread, a
 * handler, or a broadcast. The constructors chain, so each listener field stays null unless it is
 * passed in. run does all the work on the calling thread, except the adapter refresh.
 */
package com.veltaria.android.cnngo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltaria.android.cnngo.BaseGalleryActivity;
import com.veltaria.android.cnngo.Constants;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageCache;
import com.veltaria.android.cnngo.service.ImageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThreadPoolTask implements Runnable {

	private String path;
	private boolean isLargeImage;
	/**
	 * Defaults to -1, so the second handler message is sent only when a positive type is supplied.
	 */
	private int type = -1;
	private Context context;
	private Handler handler;
	private BaseGalleryActivity.ImageAdapter baseGalleryAdapter;

	public ThreadPoolTask(String path, boolean isLargeImage) {
		this.path = path;
		this.isLargeImage = isLargeImage;
	}

	public ThreadPoolTask(String path, boolean isLargeImage, Handler handler,
			int type) {
		// Context is passed as null here, so tasks built with this constructor never send the
		// broadcast.
		this(path, null, isLargeImage, handler);
		this.type = type;
	}

	public ThreadPoolTask(String path, Context context, boolean isLargeImage,
			Handler handler) {
		this(path, context, isLargeImage);
		this.handler = handler;
	}

	public ThreadPoolTask(String path, Context context, boolean isLargeImage) {
		this(path, isLargeImage);
		this.context = context;
	}

	public ThreadPoolTask(String path, Context context, boolean isLargeImage,
			BaseGalleryActivity.ImageAdapter imageAdapter) {
		this(path, context, isLargeImage);
		this.baseGalleryAdapter = imageAdapter;
	}

	public void run() {
		ImageCache imageCache = ImageCache.getInstance();
		CnngoService service = CnngoService.getInstance();
		File file;
		FileUtils utils = FileUtils.getInstance();
		if (path != null) {
			String savePath = utils.getSavePath(path);
			file = new File(savePath);
			// An existing file is reused without downloading. If the download throws, no file is
			// written, but the bitmap is still decoded from savePath below.
			if (!file.exists()) {
				try {
					byte[] data = service.downloadImage(path);
					saveFile(file, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Bitmap bm = null;
			if (isLargeImage) {
				bm = ImageService.getLargeBitmap(savePath);
			} else {
				bm = ImageService.getSmallBitmap(savePath);
			}
			// The key is the MD5 of the remote path, not of the local save path.
			imageCache.putImageToCache(MD5Utils.md5(path), bm);
		}

		if (baseGalleryAdapter != null) {
			// notifyDataSetChanged must run on the UI thread, so it is posted to the main looper
			// rather than called from this worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					baseGalleryAdapter.notifyDataSetChanged();
				}
			});
		}
		// Any handler always gets a message with what=3. When type > 0 it also gets a second
		// message with what=type, so type 5 yields the messages 3 and then 5.
		if (handler != null) {
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}

		if (handler != null && type > 0) {
			Message msg = new Message();
			msg.what = type;
			handler.sendMessage(msg);
		}

		if (context != null) {
			Intent intent = new Intent(Constants.ACTION_NOTIFY_DOWN_IMAGE);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * If opening, writing or closing fails, saved stays false and the file is deleted. A later run
	 * then downloads again instead of reusing a truncated image.
	 */
	private void saveFile(File file, byte[] data) {
		FileOutputStream fos = null;
		boolean saved = false;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
			if (!saved) {
				file.delete();
			}
		}
	}
}
