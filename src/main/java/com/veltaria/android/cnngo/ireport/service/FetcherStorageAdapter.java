package com.veltaria.android.cnngo.ireport.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class FetcherStorageAdapter implements FetcherStorage {
    private boolean debuggable = true;
    private String LOG_TAG = CnnLog.getTag(FetcherStorageAdapter.class);

    private ContentResolver resolver;

    public FetcherStorageAdapter(ContentResolver cr) {
        resolver = cr;
    }

    /**
     * Either creates a new feed if the incoming feed's name is not already on the database, or
     * updates the feed that has the same name as the incoming feed in the database.
     *
     * @param feedUri uri describing location in database where this feed is to be inserted
     * @param values  values to be inserted or used to update an entry in the database
     * @return Whether any update was performed, which is false at this time
     */
    @Override
    public boolean onCreateOrUpdateFeed(Uri feedUri, ContentValues values) {
        Uri allFeedsUri = NewsProviderContract.Feeds.CONTENT_URI;
        String feedName = values.getAsString(NewsProviderContract.Feeds.NAME);
        // Feeds are matched by their "name" value; a missing name is passed to the query as the
        // literal text "null", because String.valueOf turns a null String into "null".
        Cursor result = resolver.query(allFeedsUri, new String[]{NewsProviderContract.Feeds.ID}, NewsProviderContract.Feeds.NAME + "=?", new String[]{String.valueOf(feedName)}, null);

        // Only the first row with this name is updated; any other rows with the same name are left
        // unchanged.
        if (result != null && result.getCount() > 0) { //we already have this feed
            result.moveToFirst();
            int idx = result.getColumnIndex(NewsProviderContract.Feeds.ID);
            Uri updateTarget = NewsProviderContract.Feeds.buildFeedUri(result.getString(idx));
            resolver.update(updateTarget, values, null, null);
        } else {
            resolver.insert(NewsProviderContract.Feeds.CONTENT_URI, values);
        }
        if (result != null) {
            result.close();
        }

        // Returns false whether a row was inserted or updated.
        return false;
    }

}
