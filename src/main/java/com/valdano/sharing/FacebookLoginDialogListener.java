/*
 * Handles the outcome of the Facebook login dialog. On success it stores the session and the
 * user's display name through SessionStore; on errors it only logs them. Subclasses reach the
 * session through the protected fields, and SharingActivity extends it to decide its next step.
 */
package com.valdano.sharing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lanvenix.facebook.SessionStore;

import org.json.JSONObject;

public class FacebookLoginDialogListener implements Facebook.DialogListener {
	public final String SHARE_TAG = "Facebook";
    protected Facebook facebook;
    protected Context context;
    
    public FacebookLoginDialogListener(Facebook facebook, Context context) {
    	this.facebook = facebook;
    	this.context = context;
    }
	
	/**
	 * Acts only when the resulting session is valid. The name lookup is a blocking request for the
	 * current user's profile, and any failure there is printed and swallowed, so the session stays
	 * saved without a username.
	 */
	public void onComplete(Bundle values) {
		if ( facebook.isSessionValid() ) {
            SessionStore.save(facebook, context);
            
            try {
                String jsonUser = facebook.request("me");         
                JSONObject obj = new JSONObject(jsonUser);
                final String name = (String) obj.get("name");
                SessionStore.setUsername(name, context);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
		}
	}
	
	public void onFacebookError(FacebookError error) {
		Log.e(SHARE_TAG, error.getMessage());
	}
	
	public void onError(DialogError error) {
		Log.e(SHARE_TAG, error.getMessage());
	}
	
	public void onCancel() { }
}
