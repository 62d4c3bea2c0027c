/*
 * Holds one cache row read from a cursor whose columns must be id, timestamp, content_type,
 * encoding and expires, in that order. isPresent checks for the body file by opening it, loadData
 * builds a Data only when that file exists, and isExpired compares the expiry with the current
 * time.
 */
package com.lanvenix.http;

import android.content.Context;
import android.database.Cursor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class CacheHandle {
	
	private long rowId;
	private long timestamp;
	private String contentType;
	private String encoding;
	private long expires;
	
	private String url;
	private Context context;
	
	CacheHandle(Cursor cursor, String url, Context context) {
		this.rowId = cursor.getLong(0);
		this.timestamp = cursor.getLong(1);
		this.contentType = cursor.getString(2);
		this.encoding = cursor.getString(3);
		this.expires = cursor.getLong(4);
		// An expires of 0 is treated as never expiring, matching the purge query's expires > 0
		// filter.
		if (expires == 0) {
			expires = Long.MAX_VALUE;
		}
		
		this.url = url;
		this.context = context;
	}
	
	Data loadData() {
		return isPresent() ? new Data(url, context, rowId + ".cache", contentType, encoding, timestamp, true) : null;
	}
	
	boolean isPresent() {
		if (rowId > 0) {
			FileInputStream is = null;
			try {
				is = context.openFileInput(rowId + ".cache");
			} catch (FileNotFoundException e) {
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	boolean isExpired() {
		return expires < System.currentTimeMillis();
	}
}
