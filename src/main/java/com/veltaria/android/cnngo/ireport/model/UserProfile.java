/*
 * Keeps one process-wide profile with an ad region, a current region, a username and a password,
 * loaded from private SharedPreferences on first access. Each setter updates its field and then
 * saves all four values on a new background thread.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltaria.android.cnngo.CnngoApplication;

public class UserProfile {
    private static final String PREF_NAME = "UserProfile";
    /**
     * Never read; sharedInstance only deletes this file from app storage.
     */
    private static final String FILE_NAME = "userprofile.ser";

    private static final String ADREGION_KEY = "AdRegion";
    private static final String REGION_KEY = "Region";

    private static final String CNN_USERNAME_KEY = "CnnUsername";
    private static final String CNN_PASSWORD_KEY = "CnnToken";

    public static final String RESOLVE_COUNTRY_WEB_SERVICE_NAME = "ResolveCountryWebService";

    /**
     * Both regions start as UNKNOWN and are overwritten by read.
     */
    private Region mAdRegion = Region.UNKNOWN;
    private Region mCurrentRegion = Region.UNKNOWN;

    private String mCnnUsername;
    private String mCnnPassword;

    static private UserProfile mSharedInstance = null;

    /**
     * The first call creates the profile, loads the stored values and deletes the serialized file;
     * later calls return that same object without rereading preferences.
     */
    static public UserProfile sharedInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new UserProfile();
            mSharedInstance.read();
            
            // remove the legacy serialized user profile file
            CnngoApplication.getInstance().deleteFile(FILE_NAME);
        }

        return mSharedInstance;
    }

    public Region getCurrentRegion() {
        return mCurrentRegion;
    }

    public void setCurrentRegion(Region region) {
        mCurrentRegion = region;

        persist();
    }

    public Region getAdRegion() {
        return mAdRegion;
    }

    public void setAdRegion(Region region) {
        mAdRegion = region;
        
        // if current region has not been overridden, keep in sync with ad-region
        if (mCurrentRegion == Region.UNKNOWN) {
            mCurrentRegion = region;
        }

        persist();
    }

    public String getCnnUsername() {
        return mCnnUsername;
    }

    public void setCnnUsername(String username) {
        mCnnUsername = username;

        persist();
    }

    public String getCnnPassword() {
        return mCnnPassword;
    }

    public void setCnnPassword(String password) {
        mCnnPassword = password;

        persist();
    }

    private void read() {
        SharedPreferences prefs = CnngoApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // The stored text must name a Region constant, or valueOf throws IllegalArgumentException;
        // missing keys fall back to UNKNOWN.
        mAdRegion = Region.valueOf(prefs.getString(ADREGION_KEY, Region.UNKNOWN.toString()));
        mCurrentRegion = Region.valueOf(prefs.getString(REGION_KEY, Region.UNKNOWN.toString()));
        mCnnUsername = prefs.getString(CNN_USERNAME_KEY, null);
        mCnnPassword = prefs.getString(CNN_PASSWORD_KEY, null);
    }

    private void persist() {
        // Each call starts its own thread, and locking on the profile keeps two saves from
        // interleaving. A save writes the field values present when it runs, not when it was
        // requested. commit writes synchronously on that thread.
        Thread persistThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (UserProfile.this) {
                SharedPreferences.Editor prefs = CnngoApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

                prefs.putString(ADREGION_KEY, mAdRegion.toString());
                prefs.putString(REGION_KEY, mCurrentRegion.toString());
                prefs.putString(CNN_USERNAME_KEY, mCnnUsername);
                prefs.putString(CNN_PASSWORD_KEY, mCnnPassword);
                
                prefs.commit();
                }
            }
        }, "UserProfilePersist");
        persistThread.start();
    }
}
