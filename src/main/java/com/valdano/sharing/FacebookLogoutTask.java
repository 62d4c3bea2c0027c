/*
 * Logs the user out of Facebook on a background thread. Only when the logout call answers with the
 * string "true" does it clear the session held in SessionStore. The raw logout answer is returned,
 * or the empty string if the call throws.
 */
package com.valdano.sharing;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.android.Facebook;
import com.lanvenix.facebook.SessionStore;

public class FacebookLogoutTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final Facebook facebook;
    
    public FacebookLogoutTask(final Context context, final Facebook facebook) {
    	this.context = context;
    	this.facebook = facebook;
    }
	
    @Override
    protected String doInBackground(Void... arg0) {
    	String logout = "";
        
    	try {
	        logout = facebook.logout(context);
	        if ( "true".equals(logout) ) {
	        	SessionStore.clear(context);
	        }
    	} catch ( Exception e ) {
    		e.printStackTrace();
    	}
        
        return logout;
    }
}
