/*
 * Stores HTTP response bodies on the device. A SQLite table maps each URL to a row id, expiry,
 * timestamp, encoding, content type and size, and the body itself lives in a private file named
 * after the row id plus ".cache". A locks table pins URLs under caller-chosen ids, and pinned
 * entries are neither purged nor refused when expired. All Cache instances share one
 * reference-counted open helper, so each instance must be closed exactly once. Storing an entry
 * starts a single background daemon thread that, every minute while connected, deletes up to
 * twenty expired unpinned rows together with their files.
 */
package com.lanvenix.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Cache {
	
	private static final String LOG_TAG = "Cache";
	
	/**
	 * 86400000 ms is 24 hours; cacheDataForUrl uses it when it is given an expiration interval of
	 * 0.
	 */
	private static final long DEFAULT_EXPIRATION_INTERVAL = 86400000L;
	
	/**
	 * Kept as a string because it is concatenated straight into the purge query's LIMIT clause,
	 * capping each purge pass at 20 rows.
	 */
	private static final String ROWS_PER_PURGE_ITERATION = "20";
	
	/**
	 * Set only by createPurgeThread and never cleared, so at most one purge thread is started per
	 * process.
	 */
	private static Thread purgeThread = null;
	
	private Context context;
	private CacheDBHelper helper;
	
	/**
	 * Process-wide open helper whose database is closed only when the last Cache holding a
	 * reference releases it.
	 */
	private static final class CacheDBHelper extends SQLiteOpenHelper {
		
		private static final String DB_NAME = "cache";
		
		private static final int DB_VERSION = 4;
		
		/**
		 * Number of Cache instances currently holding the helper; getInstance and close both
		 * change it under the class lock.
		 */
		private int referenceCount = 0;
		
		private static CacheDBHelper cacheDBHelper;
		
		private CacheDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			
			Log.d(LOG_TAG, "Created DB Helper");
		}
		
		public static synchronized CacheDBHelper getInstance(Context context) {
			if (cacheDBHelper == null) {
				// Keeps the application context rather than the caller's context, since the helper
				// lives for the whole process.
				cacheDBHelper = new CacheDBHelper(context.getApplicationContext());
			}
			
			cacheDBHelper.referenceCount++;
			
			if (cacheDBHelper.referenceCount == 1) {
				Log.d(LOG_TAG, "Opened database");
			}
			
			return cacheDBHelper;
		}
		
		@Override
		public void close() {
			synchronized (CacheDBHelper.class) {
				// The guard stops the count from going below zero when close is called too often.
				if (referenceCount > 0) {
					referenceCount--;
				}
				
				// A later getInstance followed by getReadableDatabase or getWritableDatabase
				// reopens the database after this close.
				if (referenceCount == 0) {
					Log.d(LOG_TAG, "Closed database");
					
					super.close();
				}
			}
		}
		
		/**
		 * Applies the schema step for each version from fromVersion to toVersion inclusive;
		 * upgrading from 2 to 4 runs cases 3 and 4 only. A new schema change needs a new case and
		 * a higher DB_VERSION.
		 */
		private void runStatements(SQLiteDatabase db, int fromVersion, int toVersion) {
			for (int i = fromVersion; i <= toVersion; i++) {
				switch (i) {
					case 1:
						db.execSQL("CREATE TABLE cache (id INTEGER PRIMARY KEY, url TEXT NOT NULL, size INTEGER NOT NULL, expires INTEGER NOT NULL)");
						db.execSQL("CREATE INDEX expires_idx ON cache (expires)");
						// The unique URL index makes a second insert of the same URL throw a
						// constraint error, which cacheDataForUrl relies on to switch to an
						// update.
						db.execSQL("CREATE UNIQUE INDEX url_idx ON cache (url)");
						// The primary key on (url, lock_id) lets one URL carry several pins, but
						// each pin id only once.
						db.execSQL("CREATE TABLE locks (url TEXT NOT NULL, lock_id TEXT NOT NULL, PRIMARY KEY (url, lock_id))");
						db.execSQL("CREATE INDEX lock_id_idx ON locks (lock_id)");
						break;
					case 2:
						db.execSQL("ALTER TABLE cache ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
						break;
					case 3:
						db.execSQL("ALTER TABLE cache ADD COLUMN encoding TEXT");
						break;
					case 4:
						db.execSQL("ALTER TABLE cache ADD COLUMN content_type TEXT");
						break;
				}
			}
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			runStatements(db, 1, DB_VERSION);
			Log.d(LOG_TAG, "created new database");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the steps after the stored version run, so existing rows keep their data and
			// gain the new columns.
			runStatements(db, oldVersion + 1, newVersion);
			Log.d(LOG_TAG, "upgraded database");
		}
	}
	
	public Cache(Context context) {
		this.context = context;
		// Each Cache takes one reference on the shared helper, and close() gives it back.
		this.helper = CacheDBHelper.getInstance(context);
	}
	
	protected void finalize() throws Throwable {
		// Fallback release for an instance that was never closed.
		close();
		
		super.finalize();
	}
	
	/**
	 * A second call does nothing because helper is nulled after release; methods that use helper
	 * must not be called after this.
	 */
	public void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}
	
	/**
	 * Writes both tables to the log for debugging; an SQL error in either query is logged and the
	 * method returns without printing anything.
	 */
	void printContents() {
		Throwable t = null;
		
		StringBuilder sb = new StringBuilder();
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			cur = db.query("cache", new String[] { "id", "url", "timestamp", "content_type", "encoding", "expires", "size" }, null, null, null, null, null);
			if (cur.moveToFirst()) {
				do {
					sb.append("\t{");
					sb.append("\t\tid: " + cur.getLong(0) + "\n");
					sb.append("\t\turl: " + cur.getString(1) + "\n");
					sb.append("\t\ttimestamp: " + cur.getLong(2) + "\n");
					sb.append("\t\tcontent_type: " + cur.getString(3) + "\n");
					sb.append("\t\tencoding: " + cur.getString(4) + "\n");
					sb.append("\t\texpires: " + cur.getLong(5) + "\n");
					sb.append("\t\tsize: " + cur.getLong(6) + "\n");
					sb.append("\t}\n");
				} while (cur.moveToNext());
			}
		} catch (SQLException sqle) {
			t = sqle;
			return;
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
			
			if (t != null) {
				Log.e(LOG_TAG, "Got a throwable while dumping cache", t);
			}
		}
		
		try {
			cur = db.query("locks", new String[] { "url", "lock_id" }, null, null, null, null, null);
			if (cur.moveToFirst()) {
				do {
					sb.append("\t{");
					sb.append("\t\turl: " + cur.getString(0) + "\n");
					sb.append("\t\tlock_id: " + cur.getString(1) + "\n");
					sb.append("\t}\n");
				} while (cur.moveToNext());
			}
		} catch (SQLException sqle) {
			t = sqle;
			return;
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
			if (t != null) {
				Log.e(LOG_TAG, "Got a throwable while dumping cache", t);
			}
		}
		
		if (sb.length() > 0) {
			Log.i(LOG_TAG, sb.toString());
		} else {
			Log.i(LOG_TAG, "Cache is empty");
		}
	}
	
	/**
	 * Returns the row id for url, or 0 when there is no row, when the row has expired and
	 * ignoreExpiration is false, or when the query fails; callers treat 0 as not found.
	 */
	private long getRowIdForUrl(String url, boolean ignoreExpiration) {
		long rowId = 0;
		Cursor cur = null;
		
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			
			cur = db.query("cache", new String[] { "id", "expires" }, "url = ?", new String[] { url }, null, null, null);
			
			if (cur.getCount() > 0) {
				// can only have one of these due to index in table
				cur.moveToFirst();
				
				long expires = cur.getLong(1);
				
				// An expires equal to the current time still counts as valid.
				if (ignoreExpiration || expires >= System.currentTimeMillis()) {
					rowId = cur.getLong(0);
				}
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error", sqle);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		
		return rowId;
	}
	
	/**
	 * Writes the row first because its id names the body file, then streams the body into that
	 * file and finally records the byte count.
	 */
	public void cacheDataForUrl(Data data, String url, long expirationInterval) {
		long expires = Long.MAX_VALUE;
		// An interval of 0 means the default: with now at 1000, expires becomes 86401000. A
		// positive interval is added to now, and a negative one leaves Long.MAX_VALUE, so that
		// entry never expires.
		if (expirationInterval == 0) {
			expires = System.currentTimeMillis() + DEFAULT_EXPIRATION_INTERVAL;
		} else if (expirationInterval > 0) {
			expires = System.currentTimeMillis() + expirationInterval;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		// Size stays 0 until the body has been copied.
		cv.put("size", 0);
		cv.put("expires", expires);
		cv.put("timestamp", data.getTimestamp());
		cv.put("encoding", data.getEncoding());
		cv.put("content_type", data.getContentType());
		
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unable to get writable database", sqle);
			return; // return early in these cases
		}
		
		long rowId = 0;
		try {
			rowId = db.insertOrThrow("cache", null, cv);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Inserted row " + rowId);
			}
		} catch (SQLException sqle) {
			// Only a constraint error leads to the update path; because of the unique url index it
			// signals an existing row.
			if (sqle instanceof SQLiteConstraintException) {
				// couldn't insert it, so assume duplicate key and update
				
				rowId = getRowIdForUrl(url, true);
				// The existing row is looked up ignoring expiry, since an expired entry is still
				// the row to overwrite; the update replaces its metadata and sets size back to 0.
				if (rowId > 0) {
					// we got our row, now update it
					int updated = db.update("cache", cv, "id = ?", new String[] { ""+rowId });
					
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG, "Updated " + updated + " rows");
					}
				}
			} else {
				Log.e(LOG_TAG, "Unexpected sql exception adding to cache", sqle);
				return;
			}
		}
		
		// Reached when a conflicting row could not be found again, which leaves no id to name the
		// body file.
		if (rowId <= 0) {
			// didn't work
			
			purgeCache();
			return;
		}
		
		// time to write the raw content
		
		int size = 0;
		
		FileOutputStream os = null;
		InputStream is = null;
		// Copies in 4096-byte chunks and adds up each read count, so a 10000-byte body arrives as
		// reads of 4096, 4096 and 1808.
		byte[] buffer = new byte[4096];
		boolean copyFailed = false;
		try {
			// MODE_PRIVATE overwrites any earlier body for this row id.
			os = context.openFileOutput(rowId + ".cache", Context.MODE_PRIVATE);
			is = data.getInputStream();
			
			// read returns -1 at end of stream, which ends the loop.
			int read = is.read(buffer);
			while (read >= 0) {
				size += read;
				
				os.write(buffer, 0, read);
				
				read = is.read(buffer);
			}
		} catch (FileNotFoundException fnfe) {
			Log.e(LOG_TAG, "Unable to write binary data", fnfe);
			copyFailed = true;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "Unable to write binary data", ioe);
			copyFailed = true;
		} finally {
			Data.closeStream(is);
			is = null;
			
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// ignore
				}
			}
			os = null;
		}
		
		if (copyFailed) {
			// a partial body must not be served as a valid entry
			context.deleteFile(rowId + ".cache");
			// Dropping the row keeps the URL from pointing at a missing or incomplete file.
			db.delete("cache", "id = ?", new String[] { ""+rowId });
			
			purgeCache();
			return;
		}
		
		// now store the raw size
		cv.clear();
		// Size records only the bytes actually written.
		cv.put("size", size);
		
		// Only the size column changes, because cv was cleared and the other values stay as
		// inserted.
		db.update("cache", cv, "id = ?", new String[] { ""+rowId });
		
		// purge
		purgeCache();
	}
	
	/**
	 * Removes every pin on url whatever its id, then the body file and the row; expired rows are
	 * cleared too because the lookup ignores expiration.
	 */
	public void clearCacheForUrl(String url) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			int count = db.delete("locks", "url = ?", new String[] { url });
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + count + " locks");
			}
			
			long rowId = getRowIdForUrl(url, true);
			if (rowId > 0) {
				context.deleteFile(rowId + ".cache");

				count = db.delete("cache", "id = ?", new String[] { rowId + "" });
				
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Deleted " + count + " rows");
				}
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error clearing cache", sqle);
		}
	}
	
	/**
	 * Clears url only when its stored timestamp is strictly below the given one, so a row stamped
	 * 500 is removed for 600 but kept for 500. Pins are removed only when a row matched.
	 */
	void clearCacheForUrlIfOlderThan(String url, long timestamp) {
		long rowId = 0;
		Cursor cur = null;
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			cur = db.query("cache", new String[] { "id" }, "url = ? AND timestamp < ?", new String[] { url, timestamp+"" }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				rowId = cur.getLong(0);
			}
			
			if (rowId > 0) {
				int count = db.delete("locks", "url = ?", new String[] { url });
				
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Removed " + count + " locks");
				}
				
				context.deleteFile(rowId + ".cache");

				count = db.delete("cache", "id = ?", new String[] { rowId + "" });
				
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Deleted " + count + " rows");
				}
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error clearing cache", sqle);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * Returns null when no row exists, or when the entry is expired, the device is connected and
	 * the URL is not pinned; offline or pinned, an expired entry is still served. loadData also
	 * yields null if the body file is missing.
	 */
	public Data getDataForUrl(String url) {
		CacheHandle handle = getHandleForUrl(url);
		if (handle == null) {
			return null;
		} else if (handle.isExpired() && HttpUtil.isConnected(context) && !isUrlPinned(url)) {
			return null;
		}
		
		return handle.loadData();
	}
	
	CacheHandle getHandleForUrl(String url) {
		CacheHandle handle = null;
		Cursor cur = null;
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			
			// The column order must match the indexes the CacheHandle constructor reads.
			cur = db.query("cache", new String[] { "id", "timestamp", "content_type", "encoding", "expires" }, "url = ?", new String[] { url }, null, null, null);
			
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				handle = new CacheHandle(cur, url, context);
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql fetching cache handle", sqle);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		
		return handle;
	}
	
	/**
	 * True only when the row exists, has not expired and its body file is present.
	 */
	boolean isUrlCached(String url) {
		CacheHandle handle = getHandleForUrl(url);
		
		if (handle == null) {
			return false;
		} else if (handle.isExpired()) {
			return false;
		} else if (!handle.isPresent()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks only that a row exists, ignoring expiry and whether the body file is there.
	 */
	boolean containsCacheForUrl(String url) {
		return getHandleForUrl(url) != null;
	}
	
	/**
	 * A URL counts as pinned while any lock row names it, whatever the pin id; an SQL error yields
	 * false.
	 */
	boolean isUrlPinned(String url) {
		Cursor cur = null;
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			cur = db.query("locks", new String[] { "url" }, "url = ?", new String[] { url }, null, null, null);
			
			return cur.moveToFirst();
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", sqle);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		
		return false;
	}
	
	/**
	 * Pinning the same (url, pinId) again is a no-op because of the primary key; other SQL errors
	 * are logged, not thrown.
	 */
	public void pinUrl(String url, String pinId) {
		if (url == null || pinId == null) {
			throw new IllegalArgumentException("url and/or pinId is null");
		}
		
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("lock_id", pinId);
		
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			
			db.insertOrThrow("locks", null, cv);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Inserted lock [" + url + ", " + pinId + "]");
			}
		} catch (SQLException sqle) {
			if (sqle instanceof SQLiteConstraintException) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Duplicate lock [" + url + ", " + pinId + "]");
				}
				
				// duplicate lock, do nothing
			} else {
				Log.e(LOG_TAG, "Unable to insert lock [" + url + ", " + pinId + "]");
			}
		}
	}
	
	public void unpinUrl(String url, String pinId) {
		if (url == null || pinId == null) {
			throw new IllegalArgumentException("url and/or pinId is null");
		}
		
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			
			// Only this pin id is removed, so the URL stays pinned if other ids remain on it.
			int numLocks = db.delete("locks", "url = ? AND lock_id = ?", new String[] { url, pinId });
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + numLocks + " locks for [" + url + ", " + pinId + "]");
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", sqle);
		}
	}
	
	public void unpinAllUrls(String pinId) {
		if (pinId == null) {
			throw new IllegalArgumentException("pinId is null");
		}
		
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			
			// Removes this id's pins from every URL.
			int numLocks = db.delete("locks", "lock_id = ?", new String[] { pinId });
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + numLocks + " locks for [" + pinId + "]");
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error unlocking URL", sqle);
		}
	}
	
	/**
	 * Removes all pins and rows, then every private app file ending in ".cache", whether or not a
	 * row still referred to it.
	 */
	void clearAllCache() {
		// ensure no locks
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			int numLocks = db.delete("locks", null, null);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + numLocks + " locks");
			}
			
			int urlsRemoved = db.delete("cache", null, null);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + urlsRemoved + " cached urls");
			}
			
			// now kill the responses
			
			String[] fileNames = context.fileList();
			int filesRemoved = 0;
			for (int i = fileNames.length - 1; i >= 0; --i) {
				String fileName = fileNames[i];
				
				if (fileName.endsWith(".cache")) {
					context.deleteFile(fileName);
					filesRemoved++;
				}
			}

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Removed " + filesRemoved + " cached responses");
			}
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error clearing the cache", sqle);
			return;
		}
	}
	
	/**
	 * Unsynchronized quick check; createPurgeThread repeats it under the class lock so two callers
	 * cannot start two threads.
	 */
	public void purgeCache() {
		if (purgeThread == null) {
			createPurgeThread(context);
		}
	}
	
	private static synchronized void createPurgeThread(Context context) {
		if (purgeThread == null) {
			purgeThread = new Thread(new PurgeRunnable(context), "PurgeCacheThread");
			// Runs as a daemon so the endless purge loop does not keep the VM from exiting.
			purgeThread.setDaemon(true);
			purgeThread.start();
		}
	}
	
	private void purgeExpiredData() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		
		// Skipped while offline, to match getDataForUrl, which serves expired entries when not
		// connected.
		if (!HttpUtil.isConnected(context)) {
			return;
		}
		
		long now = System.currentTimeMillis();
		
		int numPurged = 0;
		
		try {
			db = helper.getWritableDatabase();
			
			// Selects up to 20 rows whose expiry has passed, skipping expires of 0 and any URL
			// that has a pin; remaining rows wait for later passes.
			String sql = "SELECT id, expires FROM " +
						 "	cache WHERE " +
						 "	expires IS NOT NULL AND " +
						 "    expires > 0 AND" +
						 "	expires < " + now + " AND " +
						 " NOT EXISTS ( " +
						 "	SELECT " +
						 "	1 " +
						 "	FROM " +
						 "	locks " +
						 "	WHERE " +
						 "	locks.url = cache.url) " +
						 "LIMIT " + ROWS_PER_PURGE_ITERATION;

			cur = db.rawQuery(sql, null);
			if (cur.getCount() == 0) {
				return;
			}
			
			// we have some old, unlocked entries, so delete them
			
			cur.moveToFirst();
			do {
				long rowId = cur.getLong(0);
				long expires = cur.getLong(1);
				
				if (expires < now) {
					// this one has expired, so dump it
					context.deleteFile(rowId + ".cache");

					db.delete("cache", "id = ?", new String[] { rowId + "" });
					
					numPurged += 1;
				}
			} while (cur.moveToNext());
		} catch (SQLException sqle) {
			Log.e(LOG_TAG, "Unexpected sql error purging the cache", sqle);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
			
			if (numPurged > 0) {
				Log.d(LOG_TAG, "Purged expired cache items.");
			}
		}
	}
	
	static final class PurgeRunnable implements Runnable {
		
		/**
		 * 60000 ms, so one minute passes between purge runs.
		 */
		private static final long sleepTime = 60000L;
		
		private Context context;
		
		public PurgeRunnable(Context context) {
			this.context = context.getApplicationContext();
		}
		
		/**
		 * Each cycle opens its own Cache and closes it, so the shared database can close between
		 * passes when no other Cache is open. The loop never exits, and an interrupt only cuts a
		 * sleep short.
		 */
		public void run() {
			while (true) {
				Cache cache = null;
				try {
					cache = new Cache(context);
					cache.purgeExpiredData();
				} finally {
					if (cache != null) {
						cache.close();
					}
				}
				
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}
}
