package com.lanvenix.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import oauth.signpost.OAuth;

/** 
 * Activity called on callback. The OAuth verifier is handled
 * in onResume; on success the token, secret and Twitter name
 * are stored in the shared preferences.
 */
public class TwitterCallbackActivity extends Activity 
{		
	@Override
	protected void onResume() 
	{		
		super.onResume();

		final Uri uri = this.getIntent().getData();
		// Only intents whose data starts with the callback URL are handled. Any other intent
		// leaves the activity open.
		if (uri != null && uri.toString().startsWith(Twitter.CALLBACK_URL)) 
		{
			String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
			if (verifier != null) 
			{
				String twitterName = null;
				try 
				{					
					// Swaps the verifier for an access token held in CONSUMER. The name lookup
					// then proves the token works.
					Twitter.PROVIDER.retrieveAccessToken(Twitter.CONSUMER, verifier);					
					twitterName = Twitter.retrieveTwitterName(this);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					twitterName = null;
					// Clears the in-memory token after any failure. Stored preferences stay as
					// they were.
					Twitter.CONSUMER.setTokenWithSecret("", "");  
				}
				// Nothing is stored on a non-200 lookup, though CONSUMER still holds the new
				// token.
				if (twitterName != null)
				{
					// Save token and secret
					SharedPreferences settings = getSharedPreferences(Twitter.PREFERENCES_KEY, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(Twitter.ACCESS_TOKEN_KEY, Twitter.CONSUMER.getToken());
					editor.putString(Twitter.TOKEN_SECRET_KEY, Twitter.CONSUMER.getTokenSecret());
					editor.putString(Twitter.TWITTER_NAME_KEY, twitterName);
					editor.commit();
				}				
			}
			// close activity
			finish();
		}
	}
}
