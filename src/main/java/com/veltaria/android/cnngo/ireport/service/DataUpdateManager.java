/*
 * Records the fetch outcome of each named feed in the provider's feeds table and answers whether a
 * feed's data is fresh enough. isUpToDate reads LAST_UPDATED for the row whose NAME matches.
 * markSuccessful stamps the current time and resets failures to zero. markFailed first reads the
 * existing row, then carries LAST_UPDATED forward and increments FAILED_ATTEMPTS. Both writers go
 * through FetcherStorageAdapter.onCreateOrUpdateFeed, which receives the NAME value along with the
 * other columns.
 */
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
		// Holds the opposite of the answer; the return statement inverts it.
		boolean needsUpdate = false;
		Cursor cursor = context.getContentResolver().query(
				NewsProviderContract.Feeds.CONTENT_URI,
				new String[] { NewsProviderContract.Feeds.LAST_UPDATED,
						NewsProviderContract.Feeds.LAST_ATTEMPT,
						NewsProviderContract.Feeds.FAILED_ATTEMPTS, NewsProviderContract.Feeds.PRIORITY },
				NewsProviderContract.Feeds.NAME + "=" + "\"" + name + "\"", null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					final Date lastUpdated = new Date(cursor.getLong(cursor
							.getColumnIndex(NewsProviderContract.Feeds.LAST_UPDATED)));
					Date now = new Date();
					Log.i(TAG, "Last update for " + name + ": " + (now.getTime() - lastUpdated.getTime()));
					
					// Example: last update at 10:00, now 10:30, millis 1800000. The delta is
					// 1800000 >= millis, so the feed needs an update and the method returns false.
					// A stored LAST_UPDATED of 0 always gives a huge delta.
					needsUpdate = (now.getTime() - lastUpdated.getTime()) >= millis ? true : false;
				} else {
					// FYI, there is no data relative to this query
					needsUpdate = true;
				}
			} finally {
				// Closed in finally so the cursor is released even if reading a column throws.
				cursor.close();
			}
		} else {
			// no cursor available; the feed is treated as up to date
			needsUpdate = false;
		}
		return !needsUpdate;
	}

	public void markSuccessful(String name) {
		final ContentValues feedValues = new ContentValues();
		FetcherStorageAdapter storage = new FetcherStorageAdapter(
				context.getContentResolver());
		feedValues.put(NewsProviderContract.Feeds.NAME, name);
		// One timestamp is used for both LAST_UPDATED and LAST_ATTEMPT, so the two are equal after
		// a success.
		final long updateSuccess = new Date().getTime();
		feedValues.put(NewsProviderContract.Feeds.LAST_UPDATED, updateSuccess);
		feedValues.put(NewsProviderContract.Feeds.FAILED_ATTEMPTS, 0);
		feedValues.put(NewsProviderContract.Feeds.PRIORITY, 0);
		feedValues.put(NewsProviderContract.Feeds.LAST_ATTEMPT, updateSuccess);

		storage.onCreateOrUpdateFeed(NewsProviderContract.Feeds.CONTENT_URI,
				feedValues);
	}

	public void markFailed(final String name) {
		// These defaults apply when no row exists: LAST_UPDATED becomes 0 and the first failure is
		// stored as 1.
		long lastUpdated = 0;
		long failedAttempts = 1;
		Cursor cursor = context.getContentResolver().query(
				NewsProviderContract.Feeds.CONTENT_URI,
				new String[] { NewsProviderContract.Feeds.LAST_UPDATED,
						NewsProviderContract.Feeds.LAST_ATTEMPT,
						NewsProviderContract.Feeds.FAILED_ATTEMPTS, NewsProviderContract.Feeds.PRIORITY },
				NewsProviderContract.Feeds.NAME + "=" + "\"" + name + "\"", null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				lastUpdated = cursor.getLong(cursor
						.getColumnIndex(NewsProviderContract.Feeds.LAST_UPDATED));
				failedAttempts = cursor.getInt(cursor
						.getColumnIndex(NewsProviderContract.Feeds.FAILED_ATTEMPTS));
				// Example: a stored count of 2 is written back as 3.
				failedAttempts += 1;
			}

			final ContentValues feedValues = new ContentValues();
			FetcherStorageAdapter storage = new FetcherStorageAdapter(
					context.getContentResolver());
			// Keeps the previous success time, so a failure never makes isUpToDate treat the feed
			// as fresh.
			feedValues.put(NewsProviderContract.Feeds.LAST_UPDATED, lastUpdated);
			feedValues.put(NewsProviderContract.Feeds.FAILED_ATTEMPTS, failedAttempts);
			feedValues.put(NewsProviderContract.Feeds.PRIORITY, 0);
			feedValues.put(NewsProviderContract.Feeds.LAST_ATTEMPT, new Date().getTime());
			feedValues.put(NewsProviderContract.Feeds.NAME, name);

			storage.onCreateOrUpdateFeed(NewsProviderContract.Feeds.CONTENT_URI,
					feedValues);

		} finally {
			// The query may return null, and closing is guarded for that case.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
