/*
 * Singleton gateway for the app's HTTP traffic: member-services login and registration, captcha
 * download, the stats and radio feeds, live-video JSON and bitmap downloads. Every request runs on
 * a fresh client from getHttpClient, but all clients share one cookie store. Cookies set by one
 * call, such as session ids after login or the captcha cookie after getKaptcha, are therefore sent
 * by later calls and read back by getAuthInfoFromCookies. Login state is persisted in the default
 * shared preferences: saveLoginInfo and clearLoginInfo write it and the getters read it. Failures
 * surface as null results or arrays of user-facing messages rather than exceptions.
 */
package com.veltaria.android.cnngo.ireport.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnIReportStats;
import com.veltaria.android.cnngo.ireport.service.CnnIReportHttpUploadSession;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.FetchIntentService;
import com.veltaria.android.cnngo.ireport.service.ImageUtils;
import com.veltaria.android.cnngo.ireport.service.MsAuthSessionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static final String TAG = CnnLog.getTag(HttpUtils.class);
    public static final String HTTP_FAILED_ACTION = FetchIntentService.buildActionKey(HttpUtils.class, "HTTP_FAILED");

    /**
     * Created once by getInstance and reused after that.
     */
    private static HttpUtils instance;
    /**
     * Static but filled in by the constructor, so it stays null until the first getInstance call;
     * getHttpClient puts it on every request.
     */
    private static String userAgent = null;
	private final Context appCtx;
	/**
	 * One store shared by every client getHttpClient builds. It holds the session cookies that the
	 * login and register flows inspect, and only logout and a failed registration clear it.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();

    /**
     * Upper bound on the HEAD requests followRedirects sends before giving up.
     */
    private static final int MAX_FOLLOW_REDIRECTS = 5;

    // Base Addresses
    public static final String CNN_API_BASE = "http://api.cnn.com";
    public static final String CNN_BASE = "http://www.cnn.com";
    public static final String IREPORT_BASE = "http://ireport.cnn.com";
    public static final String MEMBER_SERVICES_BASE = "https://audience.cnn.com";

    public static final String AUTH_ID_COOKIE = "authid";
    public static final String CNN_ID_COOKIE = "CNNid";
    public static final String IREPORT_COOKIE_DOMAIN = ".cnn.com";
    public static final String USERNAME_COOKIE = "displayname";

    // Feed Addresses
    public static final String IREPORT_ON_DEMAND_FEED_BASE = "http://rss.ireport.com/feeds";
    public static final String IREPORT_OPTIMISTIC_FEED_BASE = "http://i.cdn.valdano.com/ireport/static/feeds";
    private static final String IREPORT_STATS = IREPORT_OPTIMISTIC_FEED_BASE + "/pulse.rss";

    // API Addresses
    private static final String IREPORT_MEDIA_ITEM = IREPORT_BASE + "/.element/media/%s.xml";
    private static final String IREPORT_PLAYLIST = IREPORT_BASE + "/.element/playlist/%s.xml";

    private static final String MEMBER_SERVICES_LOGIN = MEMBER_SERVICES_BASE + "/services/cnn/login.api";
    private static final String MEMBER_SERVICES_KAPTCHA = MEMBER_SERVICES_BASE + "/services/cnn/kaptcha";
    private static final String MEMBER_SERVICES_REGISTER = MEMBER_SERVICES_BASE + "/services/cnn/register.api";

    private static final String ARTICLE_FEED_URL = CNN_API_BASE + "/svc/tablet/v1/android/content?articleId=%s";
    private static final String INTERACTIVE_URL = CNN_API_BASE + "/svc/tablet/v1/android/interactive?articleId=%s";

    // Live video and radio
    private static final String LIVE_VIDEO_URL = CNN_BASE + "/partners/android/live/live-video.json";
    private static final String RADIO_URL = CNN_BASE + "/services/podcasting/newscast/rss.xml";

    // Pref keys
	private static final String EMAIL_PREF = "ms.email";
	private static final String PASSWORD_PREF = "ms.password";
	private static final String USERNAME_PREF = "ms.username";
	private static final String AUTHID_PREF = "ms.authid";
	private static final String CNNID_PREF = "ms.cnnid";
	private static final String EXPIRATION_PREF = "ms.expiration";
    public static final String SAML_TOKEN_PREF = "ms.samltoken";

    private static final String USER_AGENT_APP_NAME = "CNN App for Android";

    public static final String UNCLAIMED_USERNAME = "unclaimed";

    public static final String UNCLAIMED_AUTH_ID = "YOUR_UNCLAIMED_AUTH_ID";
    public static final String UNCLAIMED_CNN_ID = "YOUR_UNCLAIMED_CNN_ID";

    /**
     * Keeps only the application context, so a caller may pass any Context without that object
     * being held here.
     */
    private HttpUtils(Context ctx) {
    	appCtx = ctx.getApplicationContext();
		userAgent = renderUserAgent(appCtx);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the Context passed on later
     * calls is ignored.
     */
    public static synchronized HttpUtils getInstance(Context ctx) {
    	if (instance == null) {
    		instance = new HttpUtils(ctx);
    	}
    	return instance;
    }

	/**
	 * Builds the User-Agent value from the app version name and the Android release.
	 */
	protected static String renderUserAgent(Context ctx) {
		// The result has the form "<app name>/<versionName> Android/<release> (Mobile)". If the
		// package lookup fails, the version part becomes "Unknown" and the rest is unchanged.
		StringBuilder sb = new StringBuilder(64)
		.append(USER_AGENT_APP_NAME)
		.append('/');
	
		try {
			sb.append(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName).append(' ');
		} catch (PackageManager.NameNotFoundException ex) {
			CnnLog.e(TAG, "Unable to retrieve package version info", ex);
			sb.append("Unknown ");
		}
		
		String ua = sb.append("Android/").append(Build.VERSION.RELEASE).append(" (Mobile)").toString();
		CnnLog.d(TAG, "User agent is: " + ua);
		return ua;
	}
    
    /**
     * Builds a new client on each call, and the caller must shut down its connection manager when
     * done. HTTP/1.0 is forced, the shared cookie store is attached and automatic redirects are
     * on; followRedirects switches them off on its own client.
     */
    private DefaultHttpClient getHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.setCookieStore(cookieStore);
        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
        HttpClientParams.setRedirecting(httpParams, true);
        return httpClient;
    }

	/**
	 * @return the userAgent
	 */
	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * @return True if the clearing was successful; false otherwise.
	 */
	private boolean clearLoginInfo() {
		// Removes every login key, including the SAML token, in one commit; afterwards isLoggedIn
		// returns false because the username key is gone.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		SharedPreferences.Editor editor = prefs.edit()
				.remove(EMAIL_PREF)
				.remove(PASSWORD_PREF)
				.remove(USERNAME_PREF)
				.remove(AUTHID_PREF)
				.remove(CNNID_PREF)
				.remove(EXPIRATION_PREF)
                .remove(SAML_TOKEN_PREF);
		boolean success = editor.commit();
		if (!success) {
			CnnLog.e(TAG, "Failed to clear persisted login info");
		}
		return success;
	}

	/**
	 * @return True if the persistence was successful; false otherwise.
	 */
	private boolean saveLoginInfo(String email, String password, MsAuthSessionInfo authInfo) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// The password argument is not stored; its key is removed instead. When the session cookie
		// carries no expiry, the expiration key is left as it was.
		SharedPreferences.Editor editor = prefs.edit()
				.putString(EMAIL_PREF, email)
				.remove(PASSWORD_PREF)
				.putString(USERNAME_PREF, authInfo.getUsername())
				.putString(AUTHID_PREF, authInfo.getAuthId())
				.putString(CNNID_PREF, authInfo.getCnnId());
		Date expiration = authInfo.getExpiration();
		if (expiration != null) {
			editor.putLong(EXPIRATION_PREF, expiration.getTime());
		}
		boolean success = editor.commit();
		if (!success) {
			CnnLog.e(TAG, "Failed to persist login info");
		}
		return success;
	}

	/**
	 * Posts the login form and returns null on success, otherwise an array of user-facing
	 * messages. On success the server's cookies are in the shared store. They are read by
	 * getAuthInfoFromCookies and persisted, or the saved login is cleared if any required cookie
	 * is missing; null is still returned in that case.
	 */
	public String[] memberServicesLogin(String email, String password) {
		String[] errors = null;
		try {
			HttpPost post = new HttpPost(MEMBER_SERVICES_LOGIN);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("doSso", "false"));
			params.add(new BasicNameValuePair("nowrap", "true"));

			String data = null;
			DefaultHttpClient httpClient = getHttpClient();
			try {
				post.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = HttpUtils.execute(httpClient, post);
				// A null response means execute hit a transport error; data stays null, and
				// parseMsJsonResponse turns that into the generic login error.
				if (response != null) {
					data = HttpUtils.convertStreamToString(response.getEntity().getContent());
					// The body is already read at this point. A Content-Type that is neither text
					// nor JSON returns the generic error without parsing.
					if (!validJsonResponseContentType("login", response)) {
						return new String[] {appCtx.getString(R.string.ms_error_generic)};
					}
				}
			} catch (ClientProtocolException ex) {
				CnnLog.e(TAG, "Login failed", ex);
				return new String[] {appCtx.getString(R.string.ms_error_generic)};
			} catch (IOException ex) {
				CnnLog.e(TAG, "Login failed", ex);
				return new String[] {appCtx.getString(R.string.ms_error_generic)};
			} finally {
				// Runs on every path, including the early returns above.
				httpClient.getConnectionManager().shutdown();
			}
			
			errors = parseMsJsonResponse("login", data, R.string.ms_login_error_generic);
		} catch (IllegalArgumentException ex) {
			errors = new String[] {appCtx.getString(R.string.ms_error_badchars)};
		}
		
		if (errors == null) {
			MsAuthSessionInfo authInfo = getAuthInfoFromCookies();
			if (authInfo != null) {
				saveLoginInfo(email, password, authInfo);
			} else {
				clearLoginInfo();
			}
		}
		
		return errors;
	}
	
	/**
	 * Returns null when "status" is "success", otherwise the strings in "errors". Example:
	 * {"status":"fail","errors":["Bad email","Bad password"]} gives those two strings, and an
	 * empty array gives genericErrorMsg. A null body also gives genericErrorMsg. Unparsable JSON,
	 * a missing "status" or a missing "errors" key throws JSONException and yields the generic
	 * member-services message instead.
	 */
	private String[] parseMsJsonResponse(String errorLogTag, String data, int genericErrorMsg) {
		String[] errors = null;
		if (data == null) {
			errors = new String[] {appCtx.getString(genericErrorMsg)};
		} else {
			try {
				JSONObject json = new JSONObject(data);
				if (!"success".equals(json.getString("status"))) {
					JSONArray jsonErrors = json.getJSONArray("errors");
					if (jsonErrors == null || jsonErrors.length() == 0) {
						errors = new String[] {appCtx.getString(genericErrorMsg)};
					} else {
						errors = new String[jsonErrors.length()];
						for (int i = 0; i < errors.length; i++) {
							errors[i] = jsonErrors.getString(i);
						}
					}
				}
			} catch (JSONException ex) {
				CnnLog.e(TAG, "Invalid JSON response from Member Services (" + errorLogTag + "): " + data, ex);
				errors = new String[] {appCtx.getString(R.string.ms_error_generic)};
			}
		}
		return errors;
	}
	
	/**
	 * Accepts any type starting with "text/" or "application/json". So "application/json;
	 * charset=utf-8" and "text/html" pass, while "image/png" or a missing header fails.
	 */
	private static boolean validJsonResponseContentType(String errorLogTag, HttpResponse resp) {
		boolean valid = true;

		Header header = resp.getEntity().getContentType();
		if (header == null) {
			CnnLog.e(TAG, "Missing Content-Type header (" + errorLogTag + ")");
			valid = false;
		} else {
			String mimeType = header.getValue();
			if (!mimeType.startsWith("text/") && !mimeType.startsWith("application/json")) {
				CnnLog.e(TAG, "Unexpected Content-Type (" + errorLogTag + "): " + mimeType);
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Puts the three unclaimed cookies for the cookie domain into the shared store so later
	 * requests carry them. Nothing is persisted, and getAuthInfoFromCookies skips the unclaimed id
	 * values, so isLoggedIn stays false.
	 */
	public void loginUnclaimed() {
		BasicClientCookie cookie = new BasicClientCookie(HttpUtils.AUTH_ID_COOKIE, UNCLAIMED_AUTH_ID);
		cookie.setPath("/");
		cookie.setDomain(HttpUtils.IREPORT_COOKIE_DOMAIN);
		cookieStore.addCookie(cookie);

		cookie = new BasicClientCookie(HttpUtils.CNN_ID_COOKIE, UNCLAIMED_CNN_ID);
		cookie.setPath("/");
		cookie.setDomain(HttpUtils.IREPORT_COOKIE_DOMAIN);
		cookieStore.addCookie(cookie);

		cookie = new BasicClientCookie(HttpUtils.USERNAME_COOKIE, HttpUtils.UNCLAIMED_USERNAME);
		cookie.setPath("/");
		cookie.setDomain(HttpUtils.IREPORT_COOKIE_DOMAIN);
		cookieStore.addCookie(cookie);
	}

	/**
	 * Both steps are needed: requests send the in-memory cookies, while isLoggedIn reads the
	 * preferences.
	 */
	public void logout() {
        cookieStore.clear();
        clearLoginInfo();
	}
	
	/**
	 * Depends only on the stored username, which only saveLoginInfo writes.
	 */
	public boolean isLoggedIn() {
	    return getUsername() != null;
    }

	public String getUsername() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return prefs.getString(USERNAME_PREF, null);
	}
	
	public String getAuthId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return prefs.getString(AUTHID_PREF, null);
	}
	
	public String getCnnId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		return prefs.getString(CNNID_PREF, null);
	}

    /**
     * No code here writes this key; clearLoginInfo removes it.
     */
    public String getSamlToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        return prefs.getString(SAML_TOKEN_PREF, null);
    }

    public String getUserEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        return prefs.getString(EMAIL_PREF, null);
    }
	
	/**
	 * Builds a fresh client only to reach the shared store. Cookie names are matched without
	 * regard to case, ids equal to the unclaimed constants are skipped, and the expiry comes from
	 * the CNN_ID_COOKIE cookie. Returns null unless the auth id, that id and the username were all
	 * found; with duplicate names the last one in store order wins.
	 */
	private MsAuthSessionInfo getAuthInfoFromCookies() {
		String authId = null, cnnId = null, username = null;
		Date expiration = null;
		DefaultHttpClient httpClient = getHttpClient();
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie c : cookies) {
			if (c.getName().equalsIgnoreCase(AUTH_ID_COOKIE)) {
				String value = c.getValue();
				if (!UNCLAIMED_AUTH_ID.equals(value)) {
					authId = value;
				}
			} else if (c.getName().equalsIgnoreCase(CNN_ID_COOKIE)) {
				String value = c.getValue();
				if (!UNCLAIMED_CNN_ID.equals(value)) {
					cnnId = value;
					expiration = c.getExpiryDate();
				}
			} else if (USERNAME_COOKIE.equalsIgnoreCase(c.getName())) {
				username = c.getValue();
			}
		}
		
		return authId == null || cnnId == null || username == null ? null : new MsAuthSessionInfo(username, cnnId, authId, expiration);
	}

    /**
     * Logged-in users get their persisted ids; everyone else gets the unclaimed constants, the
     * same values loginUnclaimed puts in the cookie store.
     */
    public CnnIReportHttpUploadSession startIReportUploadSession() {
        return isLoggedIn()
                ? new CnnIReportHttpUploadSession(this, getUsername(), getCnnId(), getAuthId())
                : new CnnIReportHttpUploadSession(this, UNCLAIMED_USERNAME, UNCLAIMED_CNN_ID, UNCLAIMED_AUTH_ID);
    }

    /**
     * Fetches the captcha image and leaves its "captcha" cookie in the shared store, where
     * memberServicesRegister sends it along with the kaptcha answer. Returns null on a transport
     * failure or when the image cannot be decoded.
     */
    public Bitmap getKaptcha() {
        DefaultHttpClient httpClient = getHttpClient();
        HttpGet request = new HttpGet(MEMBER_SERVICES_KAPTCHA);
        Bitmap kaptchaImage = null;
        try {
            HttpResponse response = HttpUtils.execute(httpClient, request);
            if (response != null) {
                kaptchaImage = BitmapFactory.decodeStream(response.getEntity().getContent(), null, ImageUtils.DEFAULT_BITMAP_OPTIONS);
                // Wrap the value of the "captcha" cookie in double quotes
                BasicCookieStore store = (BasicCookieStore) httpClient.getCookieStore();
                // The cast holds because getHttpClient attaches the BasicCookieStore field, so
                // editing the cookie in place changes the shared store.
                for (Cookie c : store.getCookies()) {
                    if (c.getName().equals("captcha")) {
                        BasicClientCookie basicCookie = (BasicClientCookie) c;
                        basicCookie.setValue("\"" + c.getValue() + "\"");
                    }
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after either catch block, so the client is shut down on failure too.
        httpClient.getConnectionManager().shutdown();

        return kaptchaImage;
    }

    /**
     * Returns null on success or user-facing messages, like memberServicesLogin. Unlike login, it
     * checks the Content-Type before reading the body and does not catch IllegalArgumentException.
     * A server-reported error wipes the cookie store and the saved login, which also drops the
     * captcha cookie, so the next attempt sends none until getKaptcha runs again.
     */
    public String[] memberServicesRegister(String email, String password, String displayname, String firstName, String lastName, String phoneNumber, String kaptcha) {
        DefaultHttpClient httpClient = getHttpClient();
        HttpPost request = new HttpPost(MEMBER_SERVICES_REGISTER);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("displayname", displayname));
        params.add(new BasicNameValuePair("privacy", "domestic_version"));
        params.add(new BasicNameValuePair("firstName", firstName));
        params.add(new BasicNameValuePair("lastName", lastName));
        params.add(new BasicNameValuePair("phone", phoneNumber));
        params.add(new BasicNameValuePair("kaptcha", kaptcha));
        params.add(new BasicNameValuePair("doSso", "false"));
        params.add(new BasicNameValuePair("nowrap", "true"));

        String[] errors;

        String data;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
            request.setEntity(entity);
            HttpResponse response = HttpUtils.execute(httpClient, request);
            if (response == null || !validJsonResponseContentType("register", response)) {
                return new String[] {appCtx.getString(R.string.ms_error_generic)};
            }
            data = HttpUtils.convertStreamToString(response.getEntity().getContent());
        } catch (ClientProtocolException ex) {
            CnnLog.e(TAG, "Registration failed", ex);
            return new String[] {appCtx.getString(R.string.ms_error_generic)};
        } catch (IOException ex) {
            CnnLog.e(TAG, "Registration failed", ex);
            return new String[] {appCtx.getString(R.string.ms_error_generic)};
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Registration errors reuse the login-specific generic message.
        errors = parseMsJsonResponse("register", data, R.string.ms_login_error_generic);

        if (errors != null) {
	        cookieStore.clear();
	        clearLoginInfo();
            return errors;
        }

		MsAuthSessionInfo authInfo = getAuthInfoFromCookies();
		if (authInfo != null) {
			saveLoginInfo(email, password, authInfo);
		} else {
			clearLoginInfo();
		}
        return errors;
    }

    /**
     * Returns the pulse-feed stats keyed by period, or null when the request fails or reading the
     * stream throws.
     */
    public Map<CnnIReportStats.Period, CnnIReportStats> getIReportStats() {
        DefaultHttpClient httpClient = getHttpClient();
        String url = IREPORT_STATS;
        HttpGet request = new HttpGet(url);
        Map<CnnIReportStats.Period, CnnIReportStats> retv = null;
        try {
            HttpResponse response = execute(httpClient, request);
            if (response != null) {
                InputStream xmlStream = response.getEntity().getContent();
                EyeReportPulseParser parser = new EyeReportPulseParser(xmlStream);
                parser.parse();
                retv = parser.getResult();
            }
        } catch (IllegalStateException ex) {
            CnnLog.e(TAG, "Failed to retrieve: " + url, ex);
        } catch (IOException ex) {
            CnnLog.e(TAG, "Failed to retrieve: " + url, ex);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return retv;
    }

	/**
	 * Decodes straight from the response stream with the default options from ImageUtils; returns
	 * null when the request fails or the data is not a decodable image.
	 */
	public Bitmap downloadBitmap(String url) {
		DefaultHttpClient httpClient = getHttpClient();
	    HttpGet request = new HttpGet(url);
	    Bitmap bitmap = null;
	    try {
		    HttpResponse response = HttpUtils.execute(httpClient, request);
			if (response != null) {
	            bitmap = BitmapFactory.decodeStream(response.getEntity().getContent(), null, ImageUtils.DEFAULT_BITMAP_OPTIONS);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	    return bitmap;
	}

    /**
     * Works in two stages: parse the radio RSS for a media URL, then resolve it with
     * followRedirects to its final address. Any failure along the way logs and returns null.
     */
    public URL getRadioMp3() {
        DefaultHttpClient httpClient = getHttpClient();
        HttpGet request = new HttpGet(RADIO_URL);
        URL radioUrl = null;
        try {
            HttpResponse response = HttpUtils.execute(httpClient, request);
            if (response != null) {
                InputStream xmlStream = response.getEntity().getContent();
                RadioFeedParser parser = new RadioFeedParser(xmlStream);
                parser.parse();
                radioUrl = parser.getResult();
            }
            if (radioUrl == null) {
                CnnLog.e(TAG, "Radio URL not found in playlist: " + RADIO_URL);
                return null;
            }
        } catch (ClientProtocolException e) {
            CnnLog.e(TAG, "Error retrieving radio URL", e);
            return null;
        } catch (IOException e) {
            CnnLog.e(TAG, "IO error retrieving radio URL", e);
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // radioUrl cannot be null here, because that case already returned inside the try.
        String redirectedUrlString = followRedirects(radioUrl.toString());
        if (redirectedUrlString == null) {
            CnnLog.e(TAG, "Unable to find redirected radio URL; original URL: " + radioUrl);
            return null;
        }

        try {
            radioUrl = new URL(redirectedUrlString);
        } catch (MalformedURLException e) {
            CnnLog.e(TAG, "Malformed redirected radio URL: " + redirectedUrlString);
            radioUrl = null;
        }
        return radioUrl;
    }

	/**
	 * Returns the parsed JSON object, or null when the request fails or the body is not a JSON
	 * object.
	 */
	public JSONObject fetchLiveVideoJSON() {
		DefaultHttpClient httpClient = getHttpClient();
	    HttpGet request = new HttpGet(LIVE_VIDEO_URL);
	    try {
		    HttpResponse response = HttpUtils.execute(httpClient, request);
			if (response != null) {
	            InputStream jsonStream = response.getEntity().getContent();
	            LiveFeedParser parser = new LiveFeedParser(jsonStream);
	            parser.parse();
	            return parser.parseResults;
			}
		} catch (ClientProtocolException e) {
			CnnLog.e(TAG, "Error retrieving video URL", e);
		} catch (IOException e) {
			CnnLog.e(TAG, "IO error retrieving video URL", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	    return null;
	}

    /**
     * Resolves redirects by hand with HEAD requests on a client whose automatic redirects are off,
     * so each 301 or 302 is visible. Example: A answers 302 with Location B, and B answers 200, so
     * the result is B after two requests. Any other status, a missing Location, a failed request
     * or five requests without a 200 gives null.
     */
    private String followRedirects(String url) {
        String result = null;
        String origUrl = url;

        DefaultHttpClient httpClient = getHttpClient();
        HttpClientParams.setRedirecting(httpClient.getParams(), false);
        for (int i = 0; i < MAX_FOLLOW_REDIRECTS; i += 1) {
            HttpHead request = new HttpHead(url);
            HttpResponse response = HttpUtils.execute(httpClient, request);
            if (response == null) {
                // Leaves the loop, so a transport failure is logged with the max-requests message
                // and returns null.
                break;
            }
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
            case HttpStatus.SC_OK:
                // Redirects are done, so go ahead and return the url
                httpClient.getConnectionManager().shutdown();
                return url;
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
                Header[] locHeaders = response.getHeaders("Location");
                if (locHeaders == null || locHeaders.length == 0) {
                    CnnLog.e(TAG, "Missing \"Location\" header in response from URL: " + url);
                    httpClient.getConnectionManager().shutdown();
                    return result;
                }
                // Only the first Location header is used, and its value is taken as given without
                // resolving it against the current URL.
                url = locHeaders[0].getValue();
                // Leaves the switch only; the loop goes on to send the next HEAD.
                break;
            default:
                CnnLog.e(TAG, "While following redirects, got status code " + status + " for URL: " + url);
                httpClient.getConnectionManager().shutdown();
                return result;
            }
        }
        httpClient.getConnectionManager().shutdown();
        CnnLog.e(TAG, "Max requests (" + MAX_FOLLOW_REDIRECTS + ") reached while following redirects for URL: " + origUrl);
        return result;
    }

    /**
     * Decodes as UTF-8 in 1024-char chunks until the end of the stream; a null stream yields an
     * empty string.
     */
    public static String convertStreamToString(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder(1024);
        char[] buffer = new char[1024];
        
        if (stream != null) {
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            
            for (int n; (n = reader.read(buffer)) > 0; ) {
                builder.append(buffer, 0, n);
            }
        }
        
        return builder.toString();
    }

	/**
	 * Any ClientProtocolException or IOException becomes a null return, so callers check for null
	 * instead of catching. HTTP error statuses still come back as ordinary responses.
	 */
	public static HttpResponse execute(HttpClient client, HttpUriRequest request) {
		try {
			return client.execute(request);
		} catch (ClientProtocolException ex) {
			CnnLog.e(TAG, CnnLog.getStackTraceString(ex));
		} catch (IOException ex) {
			// I/O failures are not logged; the caller gets null
		}
		return null;
	}

    public interface ProgressHandler {
        void onProgress(long downloaded, long total);
    }
}
