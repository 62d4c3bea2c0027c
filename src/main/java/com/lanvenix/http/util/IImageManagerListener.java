/*
 * Receives ImageManager results by category name, posted to the main thread.
 */
package com.lanvenix.http.util;

import android.graphics.Bitmap;

import com.lanvenix.http.Error;

public interface IImageManagerListener {
    public void imageLoaded(String categoryName, Bitmap bitmap);
    public void imageNotLoaded(String categoryName, Error error);
}
