package com.lanvenix.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/** 
 * Easy Twitter utils class to manage OAuth.
 */
public class Twitter 
{   
	/** Name for the shared preferences used by this class. */
	public static final String PREFERENCES_KEY = "setup_twitter";
	
	/** Shared preferences key to retrieve the stored Twitter token. */
	public static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	
	/** Shared preferences key to retrieve the stored Twitter Secret. */
	public static final String TOKEN_SECRET_KEY = "TOKEN_SECRET";
	
	/** Shared preferences key to retrieve the stored Twitter name. */
	public static final String TWITTER_NAME_KEY = "TWITTER_NAME";
	
	///
	/// Intent extra key used to pass the authentication URL
	/// to TwitterOAuthActivity
	///
	public static final String TWITTER_AUTH_URL = "twitterAuthURl";

	/** Twitter oAuth object. */
	static CommonsHttpOAuthConsumer CONSUMER = null;
	
	/** Twitter oAuth provider. */
	static OAuthProvider PROVIDER = null;
	
	/** Callback url, as passed to initialize. */
	static String CALLBACK_URL = null;
	
	/** API key and Secret, as passed to initialize. */ 
	private static String API_KEY = null;
	/**
	 * All state is static and shared by the whole process. initialize must run before startLogin,
	 * httpGet or httpPost, because they use CONSUMER and PROVIDER without a null check.
	 */
	private static String API_SECRET = null;
	
	/** Duplicate tweet exception */
	private static final String DUPLICATE_MSG = "Status is a duplicate.";
	
	/**
	 * Checks and initialize the class, using the supplied API key, Secret and 
	 * call back URL. Call this class once at the application level, preferrably
	 * in the subclass of Application, or in onCreate of your UA.
	 * @param context
	 */
	public static void initialize(Context context, String apiKey, String apiSecret, String callbackURL)
	{	  
		
		// test for null or throw new... and get resource strings and to do internationalization  	 
		if ((apiKey == null) || (apiSecret == null) || (callbackURL == null))
		{ 
			// The error message is read from resources, so context must not be null even when the
			// arguments are rejected.
			throw new IllegalArgumentException(context.getResources().getString(R.string.twitterBadInitialization));
		}
		
		API_KEY = apiKey;
		API_SECRET = apiSecret;
		// A new consumer replaces any earlier one and drops a token held only in memory.
		CONSUMER = new CommonsHttpOAuthConsumer(API_KEY, API_SECRET);
		// Request-token, access-token and authorize endpoints. The authorize URL carries
		// force_login=true.
		PROVIDER = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token",
				"https://api.twitter.com/oauth/authenticate?force_login=true");
		
		//  load any previous consumer token and secret, if present
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		String token = settings.getString(ACCESS_TOKEN_KEY, null);
		String tokenSecret = settings.getString(TOKEN_SECRET_KEY, null);
		// Both parts are needed. If either is missing, the consumer has no user token until a
		// login completes.
		if (token != null && tokenSecret != null)
		{
			CONSUMER.setTokenWithSecret(token, tokenSecret);
		}
		//
		// get call-back url
		//
		CALLBACK_URL = callbackURL;
	}
	
	
	/**
	 * Call this method to initiate twitter login (if you need to). Once the user
	 * confirms login, the application will receive the callback to
	 * TwitterCallbackActivity, which you have to declare in the manifest.
	 *  
	 * @param activity
	 * @throws TwitterException if fails for some reason
	 */
	public static void startLogin(Activity activity) throws TwitterException
	{
		String authUrl;
		try 
		{
			// Makes a network request and leaves the request token in CONSUMER. The callback
			// activity exchanges the verifier through that same CONSUMER, so it must not be
			// replaced in between.
			authUrl = PROVIDER.retrieveRequestToken(CONSUMER, CALLBACK_URL);
		} 
		catch (OAuthMessageSignerException e) 
		{
			throw new TwitterException(activity.getResources().getString(R.string.twitterUnableToSign), e);
		} 
		catch (OAuthNotAuthorizedException e) 
		{
			throw new TwitterException(activity.getResources().getString(R.string.twitterAppNotAuth), e);
		} 
		catch (OAuthExpectationFailedException e) 
		{
			throw new TwitterException(activity.getResources().getString(R.string.twitterMissingParameters), e);
		} 
		catch (OAuthCommunicationException e) 
		{
			throw new TwitterException(activity.getResources().getString(R.string.twitterNoConnection), e);
		}

		// The intent's component is built from the application context.
		Intent intent = new Intent(activity.getApplicationContext(), TwitterOAuthActivity.class);
		intent.putExtra(TWITTER_AUTH_URL, authUrl);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Logout user.
	 */
	public static void logout(Context context)
	{		
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
		// Removes every key under PREFERENCES_KEY: token, secret and name alike.
		editor.clear();
		editor.commit();
		
		// A fresh consumer drops the in-memory token, so later signed requests carry no user
		// token.
		CONSUMER = new CommonsHttpOAuthConsumer(API_KEY, API_SECRET);
	}
	
	/**
	 * Is the user's data entered?
	 * @param context
	 * @return true if the user is logged in, false otherwise.
	 */
	public static boolean isConfigured(Context context)
	{
		// Before initialize nothing can be signed, so this reports not configured.
		if (CONSUMER == null)
		{
			return false;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		final String token = settings.getString(ACCESS_TOKEN_KEY, null);
		final String tokenSecret = settings.getString(TOKEN_SECRET_KEY, null);		
		// Judged only from the stored pair, not from the token held in CONSUMER.
		return (token != null && tokenSecret != null);
	}
	
	
	/**
	 * @param context
	 * @return cached twitter name
	 */
	public static String getTwitterName(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		// Null if no name was stored, including after logout.
		return (settings.getString(TWITTER_NAME_KEY, null));
	}
	
	
	/**
	 * Tweet using user credentials.
	 * Throws exception if not logged in - you should make sure user is logged in, or handle the exception
	 * and open a window to login user first.  
	 * @param status text to be sent.
	 * @param context
	 * @return true if the tweet was posted
	 * @throws TwitterException
	 */
	public static boolean tweet(String status, Context context) throws TwitterException
	{
		if (!isConfigured(context))
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterNotAuthorized));
		}		
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("status", status));		
		// The status is form-encoded as UTF-8 and signed. The response body is read only on 400
		// and 403.
		HttpResponse hr = httpPost(context, "https://api.twitter.com/1/statuses/update.json", nvps);		
		switch (hr.getStatusLine().getStatusCode())
		{
			case HttpStatus.SC_OK:
			{				
				return true;
			}
			// error in account, if duplicate tweet:
			case HttpStatus.SC_BAD_REQUEST:
			// Both 400 and 403 carry a JSON body whose "error" text is compared exactly with
			// DUPLICATE_MSG.
			case HttpStatus.SC_FORBIDDEN:
			{
				boolean isDup = false;
				String err;
				try
				{
					String str = readInput(hr.getEntity().getContent());
					JSONObject json = new JSONObject(str);
					// A missing "error" key, a non-string value or a body that isn't JSON all end
					// in the bad-response exception below.
					err = (String) json.get("error");
					if (DUPLICATE_MSG.equals(err))
					{
						isDup = true;
					}
				} catch (Exception ex)
				{
					throw new TwitterException(context.getResources().getString(R.string.twitterBadResponse), ex);
				}
				if (isDup)
				{
					// Tweet is a duplicate, throw a specialised exception, don't log this.
					throw new TwitterException(context.getResources().getString(R.string.twitterDuplicatePost));
				}
				// Any other 400 or 403 error passes the server's text through as the message.
				throw new TwitterException(err);
			}
			case HttpStatus.SC_UNAUTHORIZED:
			{
				throw new TwitterException(context.getResources().getString(R.string.twitterNotAuthorized));
			}
			case HttpStatus.SC_NOT_FOUND:
			{
				throw new TwitterException(context.getResources().getString(R.string.twitterNotFound));
			}
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			{
				throw new TwitterException(context.getResources().getString(R.string.twitterInternalError));
			}
			case HttpStatus.SC_BAD_GATEWAY:
			{
				throw new TwitterException(context.getResources().getString(R.string.twitterBadGateway));
			}
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
			{
				throw new TwitterException(context.getResources().getString(R.string.twitterOverloaded));
			}
			// Every other status ends here, including 2xx codes other than 200.
			default:
			{
				/**@todo add HttpStatus to exception
				 */
				throw new TwitterException(context.getResources().getString(R.string.twitterUnknown));
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Get twitter name, really to check we got valid tokens,
	 * for internal use.
	 */
	static String retrieveTwitterName(Context context) throws TwitterException
	{		
		try
		{
			// Signed with the current CONSUMER token, so a bad access token makes this fail.
			HttpResponse hr = Twitter.httpGet(context, "https://api.twitter.com/1/account/verify_credentials.json");
			String str = null;
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				str = readInput(hr.getEntity().getContent());
				JSONObject json = new JSONObject(str);
			    return (String) json.get("name");
			}	
			// A non-200 reply yields null rather than an exception. The callback activity then
			// stores nothing.
			return null;
		}
		catch (Exception e)
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterBadResponse), e);
		}		    
	}

	
	
	 
	public static HttpResponse httpGet(Context context, String url) throws TwitterException
	{
		// A new client is made per request. The response is returned with its entity buffered, so
		// the caller can read it after the client is shut down.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);  
		try 
		{
			CONSUMER.sign(httpGet);
		} 
		catch (OAuthMessageSignerException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterUnableToSign), e);
		} 
		catch (OAuthExpectationFailedException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterAppNotAuth), e);
		} 
		catch (OAuthCommunicationException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterNoConnection), e);
		}
		try 
		{
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getEntity() != null)
			{
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} 
		catch (Exception e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterBadResponse), e);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	
	public static HttpResponse httpPost(Context context, String url, List<NameValuePair> parameters) throws TwitterException
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try 
		{
			// Example: a status of "é" is sent as status=%C3%A9.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		} 
		catch (UnsupportedEncodingException ex) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterUnknown), ex);
		}
		// Stops the client from sending Expect: 100-continue and waiting for an interim reply
		// before the body.
		httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);		
		try 
		{
			// The entity must be set before signing: the form parameters are part of the OAuth
			// signature, and a body changed afterwards would no longer match it.
			CONSUMER.sign(httpPost);
		} 
		catch (OAuthMessageSignerException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterUnableToSign), e);
		} 
		catch (OAuthExpectationFailedException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterAppNotAuth), e);
		} 
		catch (OAuthCommunicationException e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterNoConnection), e);
		}
		try 
		{
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getEntity() != null)
			{
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} 
		catch (Exception e) 
		{
			throw new TwitterException(context.getResources().getString(R.string.twitterBadResponse), e);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Reads the response from the input stream and returns it as a string.
	 * 
	 */
	public static String readInput(InputStream in) throws IOException
	{
	        // Uses the platform default charset and an 8192-character buffer. The stream is not
	        // closed here.
	        BufferedReader r = new BufferedReader(new InputStreamReader(in), 8192);
	        StringBuilder total = new StringBuilder();
	        String line;
	        while ((line = r.readLine()) != null)
	        {
	                // Line breaks are normalised: "a\r\nb" comes back as "a\nb\n", with a newline
	                // after the last line too.
	                total.append(line).append('\n');
	        }
	        return total.toString();
	}
}
