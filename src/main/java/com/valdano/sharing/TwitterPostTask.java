/*
 * Sends the first string argument as a tweet on a background thread, then shows the outcome as a
 * toast on the main thread. The result is the success string from resources, or the
 * TwitterException's localized message when posting fails; other exceptions are not caught.
 */
package com.valdano.sharing;

import android.content.Context;
import android.os.AsyncTask;

import com.valdano.ad.R;
import com.lanvenix.twitter.Twitter;
import com.lanvenix.twitter.TwitterException;

public class TwitterPostTask extends AsyncTask<String, Void, String> {
	private final Context context;	
    
    public TwitterPostTask(final Context context) {
    	this.context = context;
    }
    
    @Override
    protected String doInBackground(String... data) {
    	String message = null;
    	
    	try {
    		Twitter.tweet(data[0], context);
    		message = context.getResources().getString(R.string.sharingPostSuccessful);
    	} catch(TwitterException te) {
    		te.printStackTrace();
    		message = te.getLocalizedMessage();
    	}
    	
        return message;
    }
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	
    	ShareUtil.showToast(context, result);
    }    
}
