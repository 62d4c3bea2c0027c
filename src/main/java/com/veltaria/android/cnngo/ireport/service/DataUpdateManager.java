package com.veltaria.android.cnngo.ireport.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

/**
 * Tracks the update state of feeds (last update, attempts and failures)
 * stored in the news provider.
 */
public class DataUpdateManager {

	private static final String TAG = CnnLog
			.getTag(DataUpdateManager.class);

	private final Context context;

	public DataUpdateManager(final Context context) {
		this.context = context;
	}

	/**
	 * Determines whether the feed data is fresh relative to the given millis
	 */
	public boolean isUpToDate(final String name, long millis) {
		// Fresh means the row's last_updated is less than millis old. For example, millis 900,000
		// with a last update 600,000 ms ago returns true. No row means not up to date; a null
		// cursor means up to date.
		boolean needsUpdate = false;
		Cursor cursor = context.getContentResolver().query(
				NewsProviderContract.Feeds.CONTENT_URI,
				new String[] { "last_updated",
						"last_attempt",
						"failed_attempts", "priority" },
				"name" + "=" + "\"" + name + "\"", null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					// Only the first matching row is considered.
					cursor.moveToFirst();
					final Date lastUpdated = new Date(cursor.getLong(cursor
							.getColumnIndex("last_updated")));
					Date now = new Date();
					Log.i(TAG, "Last update for " + name + ": " + (now.getTime() - lastUpdated.getTime()));
					
					needsUpdate = (now.getTime() - lastUpdated.getTime()) >= millis ? true : false;
				} else {
					// FYI, there is no data relative to this query
					needsUpdate = true;
				}
			} finally {
				cursor.close();
			}
		} else {
			// no cursor available; the feed is treated as up to date
			needsUpdate = false;
		}
		return !needsUpdate;
	}

	/**
	 * A success stamps last_updated and last_attempt with the same instant and resets
	 * failed_attempts and priority to 0.
	 */
	public void markSuccessful(String name) {
		final ContentValues mCurrentFeed = new ContentValues();
		FetcherStorageAdapter storage = new FetcherStorageAdapter(
				context.getContentResolver());
		mCurrentFeed.put("name", name);
		final long updateSuccess = new Date().getTime();
		mCurrentFeed.put("last_updated", updateSuccess);
		mCurrentFeed.put("failed_attempts", 0);
		mCurrentFeed.put("priority", 0);
		mCurrentFeed.put("last_attempt", updateSuccess);

		storage.onCreateOrUpdateFeed(NewsProviderContract.Feeds.CONTENT_URI,
				mCurrentFeed);
	}

	/**
	 * Keeps the stored last_updated (0 when no row exists), so staleness is still measured from
	 * the last success. failed_attempts goes up by one, e.g. 2 becomes 3, and a feed with no row
	 * starts at 1.
	 */
	public void markFailed(final String name) {
		long lastUpdated = 0;
		long failedAttempts = 1;
		Cursor cursor = context.getContentResolver().query(
				NewsProviderContract.Feeds.CONTENT_URI,
				new String[] { "last_updated",
						"last_attempt",
						"failed_attempts", "priority" },
				"name" + "=" + "\"" + name + "\"", null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				lastUpdated = cursor.getLong(cursor
						.getColumnIndex("last_updated"));
				failedAttempts = cursor.getInt(cursor
						.getColumnIndex("failed_attempts"));
				failedAttempts += 1;
			}

			final ContentValues mCurrentFeed = new ContentValues();
			FetcherStorageAdapter storage = new FetcherStorageAdapter(
					context.getContentResolver());
			mCurrentFeed.put("last_updated", lastUpdated);
			mCurrentFeed.put("failed_attempts", failedAttempts);
			mCurrentFeed.put("priority", 0);
			mCurrentFeed.put("last_attempt", new Date().getTime());
			mCurrentFeed.put("name", name);

			storage.onCreateOrUpdateFeed(NewsProviderContract.Feeds.CONTENT_URI,
					mCurrentFeed);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
