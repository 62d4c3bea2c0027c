/*
 * Posts a message to the current user's Facebook feed off the main thread and shows the outcome as
 * a centred toast. The optional first Bundle carries extra post fields, and the access token and
 * message are added to it before the request.
 */
package com.valdano.sharing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.valdano.ad.R;

import org.json.JSONObject;

public class FacebookPostTask extends AsyncTask<Bundle, Void, String> {
	private final Context context;
	private final Facebook facebook;
	private final String message;
    
    public FacebookPostTask(final Context context, final Facebook facebook, final String message) {
    	this.context = context;
    	this.facebook = facebook;
    	this.message = message;
    }
    
    @Override
    protected String doInBackground(Bundle... data) {  
        // With no argument a fresh Bundle is used; a given Bundle is written into, so the caller's
        // parameters gain the token and message.
        Bundle params = null;
        if ( data.length > 0 ) {
            params = data[0];
        } else {
            params = new Bundle();
        }

        params.putString("access_token", facebook.getAccessToken());
        params.putString("message", message);
        
        String postId = null;
        try {
            // A response holding an "error" object yields its message prefixed by "Facebook: ".
            // Otherwise the "id" field is read, and a missing id throws into the failure branch
            // below.
            JSONObject object = new JSONObject(facebook.request("me/feed", params, "POST"));
              
            if ( object.has("error") ) {
            	JSONObject errorObj = object.getJSONObject("error");
            	return "Facebook: " +errorObj.getString("message"); 
            } else {
            	postId = object.getString("id");
            }
        } catch (Exception e) {
        	Log.e("FacebookPostTask", "Posting to facebook failed", e);
        	return context.getResources().getString(R.string.sharingPostFailed);
        }

        // Only a non-empty id gives the success string; an empty id falls through to the failure
        // string.
        if ( postId != null && postId.length() != 0 ) {
            return context.getResources().getString(R.string.sharingPostSuccessful);
        }

		return context.getResources().getString(R.string.sharingPostFailed);
    }
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	ShareUtil.showToast(context, result);
    }   
}
