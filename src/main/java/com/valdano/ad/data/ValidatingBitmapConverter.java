package com.valdano.ad.data;

import android.graphics.BitmapFactory;

import com.lanvenix.http.Data;
import com.lanvenix.http.IDataConverter;

/**
 * Tells whether a download is a decodable image. The bitmap itself is dropped; the bytes stay in
 * the cache.
 */
public class ValidatingBitmapConverter implements IDataConverter<Boolean> {

	public static final IDataConverter<Boolean> instance = new ValidatingBitmapConverter();

	private ValidatingBitmapConverter() {
	}

	@Override
	public Boolean convert(Data data) throws Exception {
		byte[] bytes = data.getBytes();
		return Boolean.valueOf(BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null);
	}
}
