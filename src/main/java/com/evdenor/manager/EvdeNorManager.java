package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.evdenor.manager.tasks.EvdeNorTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Push registration. The device reports itself, with the application's API key, to the
 * registration host; once the host accepts it, the registration is kept in the preferences.
 * (The C2DM service that would hand out a device token is shut down, so none is sent.)
 */
public class EvdeNorManager {
    /** The logcat tag for this class */
    private static final String TAG = EvdeNorManager.class.getSimpleName();

    private static final String PREFERENCES_KEY = "evdenor";
    private static final String REGISTERED_KEY = "registered";

    private static final String REGISTRATION_URL = "https://@@REG_HOST@@/r.xml";

    private final Context context;

    public EvdeNorManager(Context context) {
        this.context = context;
    }

    /**
     * @return true once the registration host has accepted this device
     */
    public boolean isRegistered() {
        return context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(REGISTERED_KEY, false);
    }

    /**
     * Registers this device for push in the background.
     *
     * @param senderId the push sender account
     * @param registrationHost host name of the registration service
     * @param apiKey the application's key with the push service
     */
    public void registerWithC2DM(String senderId, String registrationHost, String apiKey) {
        new RegisterTask(context, senderId, registrationHost, apiKey).execute();
    }

    final class RegisterTask extends EvdeNorTask<Void, Void, Boolean> {
        private final String senderId;
        private final String registrationHost;
        private final String apiKey;

        RegisterTask(Context context, String senderId, String registrationHost, String apiKey) {
            super(context);
            this.senderId = senderId;
            this.registrationHost = registrationHost;
            this.apiKey = apiKey;
        }

        @Override
        protected Boolean doInBackground(Void... x) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("api_key", apiKey));
            parameters.add(new BasicNameValuePair("sender_id", senderId));
            parameters.add(new BasicNameValuePair("device_id",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            parameters.add(new BasicNameValuePair("app", context.getPackageName()));
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(REGISTRATION_URL.replace("@@REG_HOST@@", registrationHost));
                post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(post);
                int status = response.getStatusLine().getStatusCode();
                if (response.getEntity() != null) response.getEntity().consumeContent();
                return status == HttpStatus.SC_OK;
            } catch (Exception e) {
                Log.w(TAG, "Push registration failed", e);
                return Boolean.FALSE;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            Log.d(TAG, "Push registration status: " + (isSuccessful ? "Y" : "N"));
            if (isSuccessful) {
                context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putBoolean(REGISTERED_KEY, true).commit();
            }
        }
    }
}
