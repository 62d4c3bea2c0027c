package com.evdenor.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the push manager's background tasks: an AsyncTask that keeps the context it runs for.
 */
public abstract class EvdeNorTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final Context context;

    public EvdeNorTask(Context context) {
        this.context = context;
    }
}
