/*
 * A preference screen that loads its settings from an XML resource and reacts to changes in shared
 * preferences. onCreate makes the push checkbox match the push manager's registration, fills in a
 * default weather unit and initializes Twitter. onResume refreshes the Facebook and Twitter
 * checkboxes and summaries and registers the change listener, which onPause removes.
 * onSharedPreferenceChanged acts by key: it shows toasts, registers or unregisters push, and signs
 * Facebook and Twitter in or out. The _loginToFacebook and _loginToTwitter flags carry state from
 * one change callback to the next, because setting a checkbox from code can fire the listener
 * again.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.evdenor.manager.EvdeNorManager;
import com.lanvenix.facebook.SessionStore;
import com.lanvenix.twitter.Twitter;
import com.lanvenix.twitter.TwitterException;

import org.json.JSONObject;

public class UserSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Extra key under which FacebookLoginDialogListener.onError returns the error text to the
     * caller.
     */
    public final static String ERROR_MSG = "errorMsg";

    /**
     * The request code passed to authorize; onActivityResult matches it to forward the result.
     */
    private static final int FACEBOOK_ACTIVITY_CODE = 200;
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * These keys must match the preference keys in the XML resource, since both findPreference and
     * the change listener compare against them.
     */
    public static String KEY_REFRESH_INTERVAL = "refresh_interval";
    public static String KEY_LOCATION_LOCAL = "location_zipcode";
    public static String KEY_TEXT_SIZE = "text_size";
    public static String KEY_WEATHER_UNITS = "weather_units";
    public static String KEY_NEWS_CATEGORY = "news_category";
    public static String KEY_PUSH_PREFERENCE = "push_preference";
    public static String KEY_FACEBOOK_LOGOUT = "facebook_logout";
    public static String KEY_TWITTER_LOGOUT = "twitter_logout";

    private static final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream", "offline_access"};
    
    /**
     * Assigned only when the Facebook preference changes. The login listener, onActivityResult and
     * the logout task all use this latest instance.
     */
    private Facebook _facebook;
    
    private EvdeNorManager pushManager;
    
    boolean pushPrefsSet = false;
    
    /**
     * When true, setupTwitter may start a login. It is cleared as the login starts and set again
     * by setSocialServiceSummaries while Twitter is not configured.
     */
    private boolean _loginToTwitter = true;
    /**
     * False while a Facebook login started here is in progress. Change events can then be told
     * apart as user toggles or as checkbox reverts.
     */
    private boolean _loginToFacebook = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
        
        // Runs before the listener is registered in onResume, so these checkbox updates cannot
        // start a login or logout.
        setSocialServiceSummaries();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        
        pushManager = new EvdeNorManager(getApplicationContext());
            
            
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(KEY_PUSH_PREFERENCE);
        
        //Remove push notification setting for all phones < 2.2
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            // On versions before FROYO the push checkbox is removed from its group. The same
            // object is still updated below.
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(KEY_NEWS_CATEGORY);
            
            preferenceGroup.removePreference(checkBox);
        }
        
        //Check push notification registration, and set UI state accordingly
        if(pushManager.isRegistered())
        {
            // The stored value is forced to match the real registration. This is written before
            // the listener is registered, so it never triggers a register or unregister.
            editor.putBoolean(KEY_PUSH_PREFERENCE, true);
            pushPrefsSet = true;
            checkBox.setChecked(true);      
        }
        
        else
        {
            editor.putBoolean(KEY_PUSH_PREFERENCE, false);
            pushPrefsSet = false;
            checkBox.setChecked(false);
        }
        editor.commit();

        
        ListPreference tempPref = (ListPreference)findPreference(KEY_WEATHER_UNITS);
        
        //Initialize Weather units tempPref if it has not already been set
        String defaultTempValue = prefs.getString(KEY_WEATHER_UNITS, null);
        if(defaultTempValue == null)
        {
            // Selects and persists the first entry only when no weather unit has been stored yet.
            tempPref.setValueIndex(0);
        }
        editor.commit();
        
        // initialize twitter
        Twitter.initialize(this, 
                            "YOUR_TWITTER_CONSUMER_KEY",
                            "YOUR_TWITTER_CONSUMER_SECRET",
                            "cnnsharing://twitter");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setSocialServiceSummaries();
        // The listener is active only between onResume and onPause, so changes made while paused
        // are not acted on.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FACEBOOK_ACTIVITY_CODE) {
            // The authorize call here used FACEBOOK_ACTIVITY_CODE, and forwarding the result lets
            // the Facebook library finish login and call the dialog listener.
            _facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
        if(key.equals(KEY_WEATHER_UNITS))
        {
        }
        
        if(key.equals(KEY_LOCATION_LOCAL))
        {
            Toast.makeText(this, "Zip Code saved.", Toast.LENGTH_SHORT).show();
        }
        
        if(key.equals(KEY_TEXT_SIZE))
        {
            Toast.makeText(this, "Text size preference saved.", Toast.LENGTH_SHORT).show();
        }

        if(key.equals(KEY_PUSH_PREFERENCE))
        {
            Log.d("User Settings", "Changing push notification setting");
            // If the value is missing, it counts as enabled.
            if(sharedPreferences.getBoolean(KEY_PUSH_PREFERENCE, true))
            {
                Log.d("User Settings", "Registering ASID");
                // Registers only when the manager is not already registered, so repeated toggles
                // do not register twice.
                if(!pushManager.isRegistered())
                {
                    String senderId = getString(R.string.C2DMSenderID);
                    String evdeNorRegistrationHost = getString(R.string.EvdeNorRegistrationHost);
                    String pushIOAPIKey = getString(R.string.PushIOAPIKey);
                    pushManager.registerWithC2DM(senderId, evdeNorRegistrationHost, pushIOAPIKey);
                }
            }
            else
            {
                Log.d("User Settings", "Unregistering ASID");
                //Unregister from push notifications
                Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
                // A C2DM unregister request sent with startService; the PendingIntent broadcast
                // identifies the app.
                unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
                unregIntent.putExtra("registration_id", R.string.C2DMSenderID);
                startService(unregIntent);
            }
        }

        // Four cases. No valid session and the flag set: the user checked the box, so login
        // starts. No valid session and the flag cleared: this is the revert, so the flag is reset.
        // Valid session and the flag cleared: the event came from the refresh after login, so only
        // the flag is reset. Valid session and the flag set: the user unchecked the box, so logout
        // runs.
        if (key.equals(KEY_FACEBOOK_LOGOUT)) {
            _facebook = new Facebook(FACEBOOK_APP_ID);
            // A new client is created on each change and loaded from the stored session before its
            // validity is checked.
            SessionStore.restore(_facebook, this);
            if (!_facebook.isSessionValid()) {
                // log in
                if (_loginToFacebook) {
                    // Cleared before authorize, so the change events this login triggers take the
                    // revert paths and do not start a second login.
                    _loginToFacebook = false;
                    _facebook.authorize(this, FACEBOOK_PERMISSIONS, FACEBOOK_ACTIVITY_CODE, new FacebookLoginDialogListener());
                    // set summary, fb login FacebookLoginDialogListener
                } else {
                    // revert log out setting
                    setSocialServiceSummaries();
                    _loginToFacebook = true;
                }
            } else {
                if (!_loginToFacebook) {
                    // revert log in setting
                    _loginToFacebook = true;
                    return;
                }
                
                // log out
                if (SessionStore.restore(new Facebook(FACEBOOK_APP_ID), this)) {
                }
                
                // The logout network call runs on a background thread; the checkboxes and
                // summaries are updated in onPostExecute.
                new FacebookLogoutTask().execute();
            }
        } else if (key.equals(KEY_TWITTER_LOGOUT)) {
            // Configured means signed in, so any change signs out; otherwise a login is attempted.
            if (Twitter.isConfigured(this)) {
                Twitter.logout(this);
                setSocialServiceSummaries();
                Toast.makeText(this, R.string.settings_twitter_signed_out, Toast.LENGTH_SHORT).show();
            } else {
                setupTwitter();
            }
        }
    }
    
    private void setupTwitter() {
        // If Twitter is already configured, only the summaries are refreshed; otherwise a login
        // starts only while _loginToTwitter allows it.
        if (Twitter.isConfigured(this)) {
            setSocialServiceSummaries();
        } else {
            if (_loginToTwitter) {
                try {
                    _loginToTwitter = false;
                    // The flag is cleared before startLogin. On a TwitterException it stays false
                    // until setSocialServiceSummaries finds Twitter unconfigured again.
                    Twitter.startLogin(this);
                } catch (TwitterException e) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    private void setSocialServiceSummaries() {
        // facebook
        boolean facebookLoggedIn = SessionStore.restore(new Facebook(FACEBOOK_APP_ID), this);
        CheckBoxPreference facebookCheckBox = (CheckBoxPreference)findPreference(KEY_FACEBOOK_LOGOUT);
        if (facebookLoggedIn) {
            facebookCheckBox.setChecked(true);
        } else {
            facebookCheckBox.setChecked(false);
        }
        Preference facebookPref = getPreferenceScreen().findPreference(KEY_FACEBOOK_LOGOUT);
        facebookPref.setSummary(facebookLoggedIn ? getString(R.string.settings_signed_in): getString(R.string.settings_signed_out));
        
        // twitter
        boolean twitterLoggedIn = Twitter.isConfigured(this);
        CheckBoxPreference twitterCheckBox = (CheckBoxPreference)findPreference(KEY_TWITTER_LOGOUT);
        if (twitterLoggedIn) {
            twitterCheckBox.setChecked(true);
        } else {
            // Re-arms Twitter login whenever Twitter is found unconfigured, so the next change can
            // start a login again.
            _loginToTwitter = true;
            twitterCheckBox.setChecked(false);
        }
        Preference twitterPref = getPreferenceScreen().findPreference(KEY_TWITTER_LOGOUT);
        twitterPref.setSummary(twitterLoggedIn ? getString(R.string.settings_signed_in): getString(R.string.settings_signed_out));
    }
    
    final class FacebookLoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            // Without a valid session nothing is saved or refreshed, and _loginToFacebook stays
            // false.
            if (_facebook.isSessionValid()) {
                SessionStore.save(_facebook, UserSettingsActivity.this);
                
                try {
                    // A network request made directly in the dialog callback. Any failure is
                    // printed, and the summaries are still refreshed.
                    String response = _facebook.request("me");
                    JSONObject jsonObject = new JSONObject(response);
                    // The cast assumes the name field of the response is a string; any failure
                    // falls to the catch below.
                    String name = (String) jsonObject.get("name");
                    SessionStore.setUsername(name, UserSettingsActivity.this);
                    
                    setSocialServiceSummaries();
                    // Re-armed only after the refresh, so the change event fired by
                    // setSocialServiceSummaries still finds the flag false and returns early.
                    _loginToFacebook = true; // restore setting
                } catch (Exception ex) {
                 ex.printStackTrace();
                 setSocialServiceSummaries();
                 _loginToFacebook = true; // restore setting
                }
            }
        }

        public void onFacebookError(FacebookError error) {
            // do nothing for now
        }

        public void onError(DialogError e) {
            String error = e.getMessage();
            // return the result to the intent
            Intent intent = getIntent();
            // The launching intent is reused as the result intent.
            intent.putExtra(ERROR_MSG, error);
            // RESULT_FIRST_USER with the message under ERROR_MSG goes back to the caller, and the
            // settings screen closes.
            setResult(RESULT_FIRST_USER, intent);
            finish();
        }

        public void onCancel() {
            // If the refresh unchecks the box, the change event finds no valid session with the
            // flag cleared and reaches the revert branch, which sets _loginToFacebook back to
            // true.
            setSocialServiceSummaries();
        }
    }
    
    final class FacebookLogoutTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Stays empty if logout throws, and onPostExecute then changes nothing.
            String result = "";
            try {
                result = _facebook.logout(UserSettingsActivity.this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the exact string "true" clears the stored session; any other result leaves the
            // checkbox and summary as they were.
            if ("true".equals(result)) {
                SessionStore.clear(UserSettingsActivity.this);
                setSocialServiceSummaries();
                Toast.makeText(UserSettingsActivity.this, R.string.settings_facebook_signed_out, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
}
