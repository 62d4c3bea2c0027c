/*
 * Decodes a loaded body into a Bitmap through a single shared instance, turning an undecodable
 * body into a thrown Error instead of a null result.
 */
package com.lanvenix.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the body as an image (PNG, JPEG, GIF...).
 */
public final class BitmapConverter implements IDataConverter<Bitmap> {

	public static final BitmapConverter instance = new BitmapConverter();

	private BitmapConverter() {
	}

	public Bitmap convert(Data data) throws Exception {
		byte[] bytes = data.getBytes();
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// BitmapFactory returns null when the bytes are no image format it can read, such as an
		// HTML error page.
		if (bitmap == null) {
			throw new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_INVALID_IMAGE_BINARY, "Invalid image binary");
		}
		return bitmap;
	}
}
