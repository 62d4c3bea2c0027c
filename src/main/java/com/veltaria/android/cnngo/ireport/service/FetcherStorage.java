package com.veltaria.android.cnngo.ireport.service;

import android.content.ContentValues;
import android.net.Uri;

/**
 * This class defines an interface for implementing storage facilities for
 * collaborating fetchers which typically fetch data from a remote server.
 * 
 */
public interface FetcherStorage {
	/**
	 * Takes a feed's column values, including its name, and writes that feed's row under the given
	 * URI.
	 */
	public boolean onCreateOrUpdateFeed(Uri uri, ContentValues values);
}
