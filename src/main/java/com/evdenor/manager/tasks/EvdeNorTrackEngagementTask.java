package com.evdenor.manager.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Background task built from a context and the received push Intent; its Boolean result is logged
 * on the UI thread once it finishes.
 */
public class EvdeNorTrackEngagementTask extends EvdeNorTask<Void, Void, Boolean> {
    /** The logcat tag for this class */
    private static final String TAG = EvdeNorTrackEngagementTask.class
            .getSimpleName();

    private static final String ENGAGEMENT_URL = "https://@@REG_HOST@@/e.xml";
    
    private Intent msg;
    public EvdeNorTrackEngagementTask(Context context, Intent msg) {
        super(context);
        this.msg = msg;
    }

    @Override
    protected Boolean doInBackground(Void... x) {
        return Boolean.TRUE;
    }

    /**
     * This method is invoked on the UI thread once the task completes and
     * logs its result.
     * 
     * @param isSuccessful
     *            the result returned by {@link #doInBackground(Void...)}.
     */
    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        Log.d(TAG, "Push.IO Registration status: "
                + (isSuccessful ? "Y" : "N"));

    }

}
