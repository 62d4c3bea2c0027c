package com.lanvenix.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and expiry) and the user's name in the shared
 * preferences, so a login outlives the activity that made it.
 */
public class SessionStore {
    private static final String KEY = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String USERNAME = "username";

    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        return editor.commit();
    }

    /**
     * Puts the stored token and expiry into the session.
     * @return true if the restored session is valid (present and not expired)
     */
    public static boolean restore(Facebook session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public static void setUsername(String username, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, username);
        editor.commit();
    }

    public static String getUsername(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(USERNAME, null);
    }
}
