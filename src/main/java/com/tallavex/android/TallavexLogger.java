package com.tallavex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records analytics events and posts them as JSON to _postURL. Events are kept either in the
 * offline database or in memory, depending on UseOfflineStorage at the time of InitLogger. As a
 * LocationListener, it refreshes the profile location from the first fix that arrives.
 */
public class TallavexLogger implements LocationListener {
	/** Root URL where JSON post will take place */
	private String _postURL = "https://tallavex.net/AppAnalytics/";
	
	/** Flag to determine whether to log or post events (default is true) */
	private boolean _logEvents = true;
	
	/** Public accessor for logging events */
	public void LogEvents(boolean LogEvents) { _logEvents = LogEvents; }
	/** Public accessor for retrieving flag to whether to log events */
	public boolean LogEvents() { return _logEvents; }
	
	/** Flag to determine whether to log to offline DB or to memory (default is true) */
	private boolean _useOfflineStorage = true;
	
	/** Public accessor for offline storage */
	public void UseOfflineStorage(boolean UseOfflineStorage) { _useOfflineStorage = UseOfflineStorage; }
	/** Public accessor for retrieving flag to whether to use offline storage */
	public boolean UseOfflineStorage() { return _useOfflineStorage; }
	
	/** Period of time to wait between identifying a session for a user (default is 10) */
	private int _sessionResumePeriod = 10;
	
	/** Public accessor for session resume period */
	public void SessionResumePeriod(int SessionResumePeriod) { _sessionResumePeriod = SessionResumePeriod; }
	/** Public accessor for retrieving session resume period */
	public int SessionResumePeriod() { return _sessionResumePeriod; }
	
	/** Version for this Application */
	private String _applicationVersion;
	
	/** Public accessor for application version */
	public void ApplicationVersion(String ApplicationVersion) { _applicationVersion = ApplicationVersion; }
	/** Public accessor for retrieving application version */
	public String ApplicationVersion() { return _applicationVersion; }
	
	/** Application Type */
	private String _applicationType = "";
	
	/** Public accessor for application type */
	public void ApplicationType(String ApplicationType) { _applicationType = ApplicationType; }
	/** Public accessor for retrieving application type */
	public String ApplicationType() { return _applicationType; }
	
	/** Application Group / Channel */
	private String _applicationChannel = "";
	
	/** Public accessor for application channel */
	public void ApplicationChannel(String ApplicationChannel) { _applicationChannel = ApplicationChannel; }
	/** Public accessor for retrieving application channel */
	public String ApplicationChannel() { return _applicationChannel; }
	
	/** Unique User ID - As identified by application.  If not set, default to Android ID and SIM operator */
	private String _userId;
	
	/** Public accessor for User ID */
	public void UserId(String UserId) { _userId = UserId; }
	/** Public accessor for retrieving User ID */
	public String UserId() { return _userId; }
	
	/** Flag to determine whether the SQLite database connection remain open until application is closed */
	private boolean _persistDatabaseConnection = true;
	
	/** Public accessor for Persist Database Connection flag */
	public boolean PersistDatabaseConnection() { return _persistDatabaseConnection; }
	/** Public setter for Persist Database Connection flag */
	public void PersistDatabaseConnection(boolean PersistDatabaseConnection) { 
		_persistDatabaseConnection = PersistDatabaseConnection;
	}
	
	/** Public Setter for Post URL */
	public void PostURL(String PostURL) { _postURL = PostURL; }
	/** Public Getter for Post URL */
	public String PostURL() { return _postURL; }
	
	/** Flag identifying whether to attempt to find location */
	private boolean _findLocation = true;
	
	/** Public Setter for whether to find location */
	public void FindLocation(boolean FindLocation) { _findLocation = FindLocation; }
	/** Public Getter for whether to find location */
	public boolean FindLocation() { return _findLocation; }
	
	/** Off-line database access */
	private TallavexDatabaseStorage _tallavexDatabaseStorage;
	
	/** Application Identifier */
	private String _applicationId;
	
	/** Application Context passed from the calling application */
	private Context _applicationContext;
	
	/** Telephony Manager passed from the calling application */
	private TelephonyManager _telephonyManager;
	
	/** WiFi Manager passed from the calling application */
	private WifiManager _wifiManager;
	
	/** Tallavex Profile associated with this session */
	private TallavexProfile _tallavexProfile;
	
	/** Array list of events for this session */
	private ArrayList<TallavexEvent> _appEvents;
	
	/** User agent used in POST header */
	private String _userAgent;
	
	/** Location Manager */
	private LocationManager _locationManager;
	
	/** Location source based upon phone permissions (NETWORK / GPS) */
	private String _locationSource = "";
	
	/**
	 * Initialise the Tallavex Logger
	 * @param applicationContext Context from calling application
	 * @param userAgent User Agent string from browser
	 * @param applicationId New application Id
	 * @param telephonyManager Telephony manager from hosting application
	 * @param wifiManager WiFi manager from hosting application
	 */
	public void InitLogger(Context applicationContext, String userAgent, String applicationId, TelephonyManager telephonyManager, WifiManager wifiManager) {
		// These stay at zero when no location is available, and the profile stores those zeros.
		double locLat = 0.0d;
		double locLong = 0.0d;
		double locAlt = 0.0d;
		float locAcc = 0.0f;
		
		this._applicationContext = applicationContext;
		this._applicationId = applicationId;
		this._userAgent = userAgent;
		
		// Set the telephony manager
		_telephonyManager = telephonyManager;
		
		// Set the WiFi manager
		_wifiManager = wifiManager;
		
		// If a version hasn't been explicitly set, retrieve it from the package information if possible
        if (_applicationVersion == null) _applicationVersion = GetApplicationVersion();
        
        // If a user Id hasn't been explicitly set, generate one based upon the phone details
        if (_userId == null) 
        	_userId = new StringBuilder(String.valueOf(Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID))).
        		append(" - ").append(_telephonyManager.getSimOperator()).toString();
        
        // Try to find the user's location
        Location location = GetLocation();
        if (location != null) {
        	locAcc = location.getAccuracy();
        	locLat = location.getLatitude();
        	locLong = location.getLongitude();
        	locAlt = location.getAltitude();
        }
        
		// The storage mode is fixed here. LogEvent, PostEvents and UpdateLocation re-read
		// _useOfflineStorage on every call, so the flag must not change after InitLogger. If it
		// did, they would use a store that was never created.
		if (_useOfflineStorage) {
			// Create offline storage object
			if (_tallavexDatabaseStorage != null) _tallavexDatabaseStorage.CloseDatabase();
			// A re-init closes the previous database first and then creates a new profile entry.
			_tallavexDatabaseStorage = new TallavexDatabaseStorage(_applicationContext);
			_tallavexDatabaseStorage.PersistDatabaseConnection(_persistDatabaseConnection);
			
			// Log initial information to storage onject
			_tallavexDatabaseStorage.LogProfile(1,
					"1.1.0",
					_applicationId, _applicationType,
					_applicationChannel, _applicationVersion, 
					_userId, _sessionResumePeriod,
					ConnectionType(), IsRoaming(),
					_locationSource, locAlt, locLat, locLong, locAcc,
					_telephonyManager.getNetworkOperator(),
					_telephonyManager.getNetworkOperatorName(),
					_telephonyManager.getSimCountryIso(),
					_telephonyManager.getSimOperator(),
					TallavexConstants.DEVICE_BUILD_BRAND,
					TallavexConstants.DEVICE_BUILD_DEVICE,
					TallavexConstants.DEVICE_BUILD_MODEL,
					TallavexConstants.DEVICE_BUILD_PRODUCT,
					TallavexConstants.DEVICE_BUILD_VERSION,	
					TallavexConstants.DEVICE_BUILD_ID,
					_telephonyManager.getNetworkType());
		}
		else
		{
			// Memory database mode
			
			// Create TallavexProfile
			_tallavexProfile = new TallavexProfile(1,
					"1.1.0",
					_applicationId, _applicationType, _applicationChannel, _applicationVersion, _userId, 
					_sessionResumePeriod, ConnectionType(), IsRoaming(),
					_locationSource, locAlt, locLat, locLong, locAcc,
					_telephonyManager.getNetworkOperator(), _telephonyManager.getNetworkOperatorName(),
					_telephonyManager.getSimCountryIso(), _telephonyManager.getSimOperator(),
					TallavexConstants.DEVICE_BUILD_BRAND, TallavexConstants.DEVICE_BUILD_DEVICE,
					TallavexConstants.DEVICE_BUILD_MODEL, TallavexConstants.DEVICE_BUILD_PRODUCT,
					TallavexConstants.DEVICE_BUILD_VERSION, TallavexConstants.DEVICE_BUILD_ID,
					_telephonyManager.getNetworkType());
			
			// Each InitLogger starts a fresh list, and any unposted in-memory events are
			// discarded.
			_appEvents = new ArrayList<TallavexEvent>();
		}
	}

	/**
	 * Post all recorded events to the Tallavex Analytics server
	 * @param ignoreCurrentProfile Flag whether to ignore the current profile ID
	 * @param closeDatabaseAfterPost Flag whether to close the database connection after posting events
	 * @return Success indicator.  False if no events to post or broken connection
	 */
	public boolean PostEvents(boolean ignoreCurrentProfile, boolean closeDatabaseAfterPost) {
		boolean postedEvents = false;
		
		// Each profile is posted separately. Events are marked as posted only for profiles whose
		// POST succeeded, so failed ones are retried on the next call.
		if (_useOfflineStorage) {
			List<TallavexProfile> tallavexProfiles = _tallavexDatabaseStorage.GetProfilesForPost(ignoreCurrentProfile);
			Iterator<TallavexProfile> i = tallavexProfiles.iterator();
			while (i.hasNext())
			{
				TallavexProfile profile = i.next();
				ArrayList<TallavexEvent> events = _tallavexDatabaseStorage.GetEventsForPost(profile.ProfileId());
				if (events.size() > 0) {
					if (PostEvents(profile, events)) {
						_tallavexDatabaseStorage.UpdateEventsPosted(profile.ProfileId());
						postedEvents = true;
					}
				}
				else {
					// A profile with no pending events is deleted, except the one the database
					// treats as current, because new events still attach to it.
					if (profile.ProfileId() != _tallavexDatabaseStorage.ProfileId())
						_tallavexDatabaseStorage.DeleteEventsPosted(profile.ProfileId());
				}
			}
			// The connection is closed only after all profiles are handled.
			if (closeDatabaseAfterPost) _tallavexDatabaseStorage.CloseDatabase();
		}
		else
		{
			postedEvents = PostEvents(_tallavexProfile, _appEvents);
			if (postedEvents) _appEvents.clear();
		}
		
		if (postedEvents) Log.d("Tallavex", "Posted at least one event");
		return postedEvents;
	}
	
	/**
	 * Post all recorded events to the Tallavex Analytics server
	 * @param tallavexProfile The profile containing the events to post
	 * @param appEvents The events to post
	 * @return Success indicator.  False if no events to post or broken connection
	 */
	private synchronized boolean PostEvents(TallavexProfile tallavexProfile, ArrayList<TallavexEvent> appEvents) {
		boolean postedEvents = false;
		
		DefaultHttpClient httpClient = null;
		try {
			// If do not want to log events or roaming without WiFi, exit
			if ((! _logEvents) || (_telephonyManager.isNetworkRoaming() && (! IsWifiConnection()))) return postedEvents;
			
			// Create HTTP Client for POST
	        httpClient = new DefaultHttpClient();
	        
	        HttpPost httppost = new HttpPost(_postURL);

	        httppost.setHeader("Content-Type", "application/json");
	        
	        // An empty or null user agent leaves the client's default header in place.
	        if (_userAgent != null && !_userAgent.equals("")) 
	        	httppost.addHeader("User-Agent",_userAgent);

	        JSONObject postJSONObject = tallavexProfile.GetDeviceProfile();
	        JSONArray postEvents = new JSONArray();
	        
	        Iterator<TallavexEvent> i = appEvents.iterator();
			while (i.hasNext())
			{
				TallavexEvent event = i.next();
				postEvents.put(event.GetEventDetails());
			}
			
			postJSONObject.put("Events", postEvents);
						
	        httppost.setEntity(new StringEntity(postJSONObject.toString(), "UTF-8"));
	        
	        // Send POST
	        HttpResponse httpResponse = httpClient.execute(httppost);
			// Success depends only on the response body starting with "OK". The HTTP status code
			// is not checked.
			postedEvents = EntityUtils.toString(httpResponse.getEntity()).startsWith("OK");
		} catch (Exception e) {
		} finally {
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}

		return postedEvents;
	}
	
	/**
	 * Retrieve the current application version
	 * @return String representation of version
	 */
	private String GetApplicationVersion() {
		String versionName;
		
	  try {
          PackageInfo packageInfo = _applicationContext.getPackageManager()
          .getPackageInfo( _applicationContext.getPackageName(), 0 );
          versionName = packageInfo.versionName; 
          // Falls back to versionCode when versionName is empty. If versionName is null and
          // versionCode is 0, null is returned.
          if ((versionName == null || versionName.equals("")) && packageInfo.versionCode != 0)
        	  versionName = Integer.toString(packageInfo.versionCode);
      } catch (Exception ex) {
    	  versionName = "Unknown";
    	  LogInternalErrorWarning(ex);
      }
		
		return versionName;
	}
	
	/**
	 * Returns the network connection type
	 * @return Network Type or Wi-Fi indicator -999
	 */
	private int ConnectionType() {
		// A WiFi IP of 0 means WiFi is not connected, so the telephony network type is reported.
		// Any other IP returns the -999 sentinel, which TallavexStatic.ConnectionType maps to "WIFI".
		return _wifiManager.getConnectionInfo().getIpAddress() == 0 ? _telephonyManager.getNetworkType() : -999;
	}
	
	/**
	 * Returns whether current connection is in Roaming
	 * @return Roaming indicator
	 */
	private boolean IsRoaming() {
		return _telephonyManager.isNetworkRoaming();
	}
	
	/**
	 * Returns whether connection is made via WIFI
	 * @return WIFI indicator
	 */
	private boolean IsWifiConnection() {
		return (ConnectionType() == -999);
	}
	
	/**
	 * Log an event to the analytics engine
	 * @param eventName Event name
	 * @param eventLevel Severity of alert
	 * @param eventDetail Text detail
	 * @param eventValue Value detail
	 * @param errorID Unique interpretation identifier
	 * @param eventParams Optional custom values to be passed with post
	 * @return Number of current events in the database (quota)
	 */
	private int LogEvent(String eventName, int eventLevel, String eventDetail, String eventValue, String errorID, Hashtable<String, String> eventParams) {
		List<BasicNameValuePair> nameValuePairs = null;
		// -1 is returned when logging is disabled.
		int eventQuota = -1;
		Date utcDate = TallavexStatic.GetUTCDate();
		Date localDate = new Date(System.currentTimeMillis());
		
		if (_logEvents) {
			// If event parameters exist, add key/value pairs to event
			if (eventParams != null) {
				nameValuePairs = new ArrayList<BasicNameValuePair>();
				Enumeration<String> eventParamsNameEnumerator = eventParams.keys();
				while (eventParamsNameEnumerator.hasMoreElements())
				{
					String eventParamName = eventParamsNameEnumerator.nextElement();
					// Hashtable cannot hold null values, so get never returns null for an
					// enumerated key.
					nameValuePairs.add(new BasicNameValuePair(eventParamName, eventParams.get(eventParamName).toString()));
				}
			}
			
			if (_useOfflineStorage)	{ 
				eventQuota = _tallavexDatabaseStorage.LogEvent(ConnectionType(), _telephonyManager.getNetworkType(), eventLevel, eventName, eventDetail, eventValue, errorID, utcDate, localDate, nameValuePairs);
			}
			else
			{
				// The event id is the list index before adding, so ids run 0, 1, 2 until a
				// successful post clears the list.
				_appEvents.add(new TallavexEvent(_appEvents.size(), ConnectionType(), _telephonyManager.getNetworkType(), eventLevel, eventName, eventDetail, eventValue, errorID, utcDate, localDate, nameValuePairs));
				eventQuota = _appEvents.size();
			}
		}
		
		// The debug output is written even when _logEvents is false.
		if (Log.isLoggable("Tallavex", Log.DEBUG)) {
			String logString = new StringBuilder("Tallavex LogEvent -- EventName = ").append(eventName).toString();
			if (eventDetail != null) logString = new StringBuilder(logString).append(" EventDetail = ").append(eventDetail).toString();
			if (eventValue != null) logString = new StringBuilder(logString).append(" EventValue = ").append(eventValue).toString();
			if (eventParams != null) logString = new StringBuilder(logString).append(" EventParams = ").append(eventParams).toString();
			
            Log.d("Tallavex", logString);
        }
		
		return eventQuota;
	}
	
	/**
	 * Log an event to the analytics engine
	 * @param eventName Event name
	 * @param eventDetail Text detail
	 * @param eventValue Value detail
	 * @param eventParams Array of values to pass with event
	 * @return Number of current events in the event list (yet to be posted)
	 */
	public int LogEvent(String eventName, String eventDetail, String eventValue, Hashtable<String, String> eventParams) {
		// Ordinary events use level 0 and an empty error id.
		return LogEvent(eventName, 0, eventDetail, eventValue, "", eventParams);
	}
	
	/**
	 * Log an application session start event
	 * @param sessionStartMessage Optional session start message
	 * @param sessionId Session Identifier
	 * @param eventParams Optional values to pass with event
	 * @return Number of current events in the database (quota)
	 */
	public int LogEventStart(String sessionStartMessage, String sessionId, Hashtable<String, String> eventParams) {
		return LogEvent("BGO_APP_SESSION_START", sessionStartMessage, sessionId, eventParams);
	}
	
	/**
	 * Log an application session end event
	 * @param sessionEndMessage Optional session end message
	 * @param sessionId Session Identifier
	 * @param eventParams Optional values to pass with event
	 * @return Number of current events in the database (quota)
	 */
	public int LogEventEnd(String sessionEndMessage, String sessionId, Hashtable<String, String> eventParams) {
		return LogEvent("BGO_APP_SESSION_END", sessionEndMessage, sessionId, eventParams);
	}
	
	/**
	 * Log an error to the analytics engine
	 * @param errorCode Custom Error Code
	 * @param errorDetail Text detail
	 * @param errorClass Error class
	 * @param eventParams Array of values to pass with event
	 * @return Number of current events in the database (quota)
	 */
	public int LogEventError(String errorCode, String errorDetail, String errorClass, Hashtable<String, String> eventParams) {
		// Errors use level 1. The code goes in the error id and the class in the value field.
		return LogEvent("BGO_APP_ERROR", 1, errorDetail, errorClass, errorCode, eventParams);
	}
	
	/**
	 * Log a Critical Internal Error
	 * @param exception - the Exception
	 * @return Number of current events in the database (quota)
	 */
	public int LogInternalErrorCritical(Exception exception) {
		// Internal errors have an empty event name. Level -1 marks critical and -2 marks warning.
		return LogInternalError(exception, -1);
	}
	
	/**
	 * Log a Warning Internal Error
	 * @param exception - the Exception
	 * @return Number of current events in the database (quota)
	 */
	public int LogInternalErrorWarning(Exception exception) {
		return LogInternalError(exception, -2);
	}
	
	/**
	 * Log an Internal Error
	 * @param exception - the Exception
	 * @param errorLevel - the Severity
	 * @return Number of current events in the database (quota)
	 */
	private int LogInternalError(Exception exception, int errorLevel) {
		return LogEvent("", 
				errorLevel,
				exception.getMessage(), 
				Arrays.toString(exception.getStackTrace()),
				"",
				null /* eventParams */);
	}
	
	/**
	 * Tries to establish user location at this time
	 * @return Location details if successful, null if not
	 */
	private Location GetLocation() {
		Location loc = null;
		
		if (_findLocation) {		
		// Application has to have the required permissions
			if (_applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					_applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				_locationManager = (LocationManager)_applicationContext.getSystemService(Context.LOCATION_SERVICE);
				Criteria c = new Criteria();
		        
				// With fine permission the source is labelled "GPS", even though getBestProvider
				// may still choose another provider.
				if (_applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					c.setAccuracy(Criteria.ACCURACY_FINE);
					_locationSource = "GPS";
				}
				else {
			        c.setAccuracy(Criteria.ACCURACY_COARSE);
			        _locationSource = "NETWORK";
			    }
		        
		        c.setAltitudeRequired(false);
		        c.setBearingRequired(false);
		        c.setSpeedRequired(false);
		        c.setCostAllowed(false);
		        // Only enabled providers are considered. A null result means no last known
		        // location and no update requests, although _locationSource is already set.
		        String providerString = _locationManager.getBestProvider(c, true);
				if (providerString != null) {
					loc = _locationManager.getLastKnownLocation(providerString);
					// Asks for updates at most every 86400000 ms (24 hours) or 10000 m (10 km).
					// The first callback calls EndLocationUpdates, so the profile location is
					// refreshed at most once per InitLogger.
					_locationManager.requestLocationUpdates(providerString, 86400000L, 10000.0f, this);
				}
			}
		}
		return loc;
	}
	
	/**
	 * Ends location updates
	 */
	public void EndLocationUpdates() {
		// This can be called repeatedly. Clearing the manager makes later calls do nothing until
		// GetLocation runs again.
		if (_findLocation && _locationManager != null) {
        		_locationManager.removeUpdates(this);
        		_locationManager = null;
        }
	}
	
	/**
	 * Update the user profile location
	 * @param location The location details
	 */
	private void UpdateLocation(Location location) {
		// Updates are removed before the profile is written so that no further callbacks follow.
		EndLocationUpdates();
		
		if (_useOfflineStorage) _tallavexDatabaseStorage.UpdateProfileLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
		else {
			_tallavexProfile.LocationLatitude(location.getLatitude());
			_tallavexProfile.LocationLongitude(location.getLongitude());
			_tallavexProfile.LocationAccuracy(location.getAccuracy());
			_tallavexProfile.LocationAltitude(location.getAltitude());
		}
	}
	
	/**
	 * Changes to the User Location trigger the Profile to be changed
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {
		UpdateLocation(location);
	}

	/**
	 * The remaining listener callbacks are required by LocationListener and deliberately do
	 * nothing.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
