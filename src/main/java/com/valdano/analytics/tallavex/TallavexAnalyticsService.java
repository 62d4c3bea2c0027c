package com.valdano.analytics.tallavex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallavex.android.TallavexAgent;
import com.valdano.ad.R;

import java.util.UUID;

/**
 * Background service that keeps Tallavex Analytics alive as long as there are Android activities bound to it.
 * This service will be shut down the appropriate time after the last activity is unbound from it.
 */
public class TallavexAnalyticsService extends Service {
    /**
     * The background loop wakes once per SLEEP_TIMEOUT, so both deadlines below are noticed up to
     * about one second late.
     */
    private static final long SLEEP_TIMEOUT = 1000L;            // 1 second idle timeout
    private static final long POST_TIMEOUT = 15 * 60 * 1000L;   // 15 minutes
    private static final long SERVICE_TIMEOUT = 60000L;         // 1 minute

    private static final String LOG_TAG = "Tallavex";

    /**
     * Stays -1 until onStartCommand runs. stopSelf(int) stops the service only if this is still
     * the most recent start id.
     */
    private int lastStartId = -1;
    private TimerTask timer = null;
    private volatile boolean haveClients = false;

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(LOG_TAG, "Starting service");
        setupTallavexConfiguration(this);

        // Start Tallavex analytics tracking
        TallavexAgent.onStartSession(this, getString(R.string.tallavex_app_key));

        Log.d(LOG_TAG, "Posting events on startup");
        // The task's first interval post comes POST_TIMEOUT (15 min) after this point. With no
        // bound client, it stops the service after about SERVICE_TIMEOUT (60 s).
        timer = new TimerTask();
        timer.execute();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Stopping service");
        Log.d(LOG_TAG, "Posting events on shutdown");

        // Stop Tallavex analytics tracking
        TallavexAgent.onEndSession(this);
        if ( timer != null ) {
            timer.cancel(true);     // no harm if this timer task already ended on its own
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Remember the start id so the timer task can stop this service later
        lastStartId = startId;
        // If the process is killed, the system does not recreate this service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        haveClients = true;
        Log.d(LOG_TAG, "service onBind");
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // One flag is enough because Android calls onUnbind only after all clients have unbound.
        haveClients = false;
        Log.d(LOG_TAG, "service onUnbind");
        // Returning true makes later binds arrive through onRebind, which sets the flag again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        haveClients = true;
        Log.d(LOG_TAG, "service onRebind");
    }

    /**
     * AsyncTask that will run until we shutdown the Tallavex service. Used only for event posting.
     */
    final class TimerTask extends AsyncTask<Void, Void, Void> {
        /**
         * Example: a task created at time t first posts at t + 900000 ms, and without clients it
         * stops the service at t + 60000 ms.
         */
        private long postTimeout = System.currentTimeMillis() + POST_TIMEOUT;
        private long serviceTimeout = System.currentTimeMillis() + SERVICE_TIMEOUT;
        private boolean serviceActive = true;

        @Override
        protected Void doInBackground(Void... params) {
            while ( serviceActive && !isCancelled() ) {
                // An interrupt from cancel(true) only cuts the sleep short; isCancelled() then
                // ends the loop.
                try { Thread.sleep(SLEEP_TIMEOUT); } catch (InterruptedException ignored) {}

                final long currentTime = System.currentTimeMillis();

                // Post events when timer has expired
                if ( postTimeout < currentTime ) {
                    // The next deadline counts from now, so a late pass never causes back-to-back
                    // catch-up posts.
                    postTimeout = currentTime + POST_TIMEOUT;
                    TallavexAgent.postEvents();
                    Log.d(LOG_TAG, "Posting events - interval");
                }

                // Search for timeout for not having any clients binding to this service
                if ( haveClients ) {
                    // Any bound client pushes the deadline forward, so the service stops only
                    // after 60 s in a row without clients.
                    serviceTimeout = currentTime + SERVICE_TIMEOUT;
                } else if ( serviceTimeout < currentTime ) {
                    serviceActive = false;
                    // Clearing the outer reference keeps onDestroy from cancelling this task as it
                    // finishes.
                    timer = null;
                    stopSelf(lastStartId);
                }
            }

            return null;
        }
    }

    /**
     * Configures Tallavex analytics with some common defaults and also setting a generated or static
     * uuid established in the SharedPreferences for Tallavex user id for this application.
     *
     * @param context Context used to getting package information
     */
    private static void setupTallavexConfiguration(final Context context) {
        String appType = TallavexAgent.getApplicationType();

        // Perform a basic look up and assume Tallavex already configured if not empty value
        if ( appType == null || appType.length() == 0 ) {

            // Retrieve the version name from the manifest
            PackageInfo info = null;
            try {
                // If the package is not found, info stays null. The version is then left unset,
                // while every other setting below is still applied.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Configure static values for Tallavex
            Log.d(LOG_TAG, "Configuring TALLAVEX settings");
            TallavexAgent.setApplicationChannel("DirectToDevice");
            TallavexAgent.setApplicationType("CNN for Android");
            if ( info != null ) {
                TallavexAgent.setApplicationVersion(info.versionName);
            }
            TallavexAgent.setUserId(getOrGenerateTallavexUUID(context));
            TallavexAgent.setLogEnabled(true);
            TallavexAgent.setUseOfflineStorage(true);
        }
    }

    /**
     * Establishes a UUID in the application's shared preferences so that it can be used between application
     * sessions from Tallavex Analytics.
     *
     * @param context Context for getting the SharedPreferences
     */
    private static String getOrGenerateTallavexUUID(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tallavexUserId = prefs.getString("tallavex_user_id", null);
        if ( tallavexUserId == null ) {
            // The id is generated once and saved with commit(), so it stays the same across
            // sessions.
            tallavexUserId = UUID.randomUUID().toString();
            prefs.edit().putString("tallavex_user_id", tallavexUserId).commit();
        }
        return tallavexUserId;
    }
}
