package com.tallavex.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Static front for the application: one TallavexLogger for the process. The settings go to the
 * logger before onStartSession initialises it; events between onStartSession and onEndSession
 * are recorded, others are dropped.
 */
public class TallavexAgent {
	private static final TallavexLogger _tallavexLogger = new TallavexLogger();
	
	/** Identifier of the running session, or null when no session runs */
	private static String _sessionId;
	
	/**
	 * Starts a session: initialises the logger (a new profile) and records the session start.
	 * @param context Any context of the application
	 * @param applicationKey Application identifier
	 */
	public static synchronized void onStartSession(Context context, String applicationKey) {
		Context applicationContext = context.getApplicationContext();
		_tallavexLogger.InitLogger(applicationContext, null, applicationKey,
				(TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE),
				(WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE));
		_sessionId = UUID.randomUUID().toString();
		_tallavexLogger.LogEventStart(null, _sessionId, null);
	}
	
	/**
	 * Ends the session: records its end, then posts every pending event and closes the database on
	 * a worker thread (this is called from the main thread, e.g. Service.onDestroy).
	 */
	public static synchronized void onEndSession(Context context) {
		if (_sessionId == null) return;
		_tallavexLogger.LogEventEnd(null, _sessionId, null);
		_sessionId = null;
		new Thread(new Runnable() {
			public void run() {
				_tallavexLogger.PostEvents(false, true);
			}
		}).start();
	}
	
	/**
	 * Posts the pending events of the running session and earlier ones, on the calling thread.
	 */
	public static void postEvents() {
		if (_sessionId != null) _tallavexLogger.PostEvents(false, false);
	}
	
	public static String getApplicationType() { return _tallavexLogger.ApplicationType(); }
	public static void setApplicationType(String applicationType) { _tallavexLogger.ApplicationType(applicationType); }
	public static void setApplicationChannel(String applicationChannel) { _tallavexLogger.ApplicationChannel(applicationChannel); }
	public static void setApplicationVersion(String applicationVersion) { _tallavexLogger.ApplicationVersion(applicationVersion); }
	/** A user id set after onStartSession goes with the profile of the next session. */
	public static void setUserId(String userId) { _tallavexLogger.UserId(userId); }
	public static void setLogEnabled(boolean logEnabled) { _tallavexLogger.LogEvents(logEnabled); }
	public static void setUseOfflineStorage(boolean useOfflineStorage) { _tallavexLogger.UseOfflineStorage(useOfflineStorage); }
	
	public static void onEvent(String eventName) {
		onEvent(eventName, null, null, null);
	}
	
	public static void onEvent(String eventName, String eventDetail) {
		onEvent(eventName, eventDetail, null, null);
	}
	
	public static void onEvent(String eventName, String eventDetail, String eventValue) {
		onEvent(eventName, eventDetail, eventValue, null);
	}
	
	public static synchronized void onEvent(String eventName, String eventDetail, String eventValue, Hashtable<String, String> eventParams) {
		if (_sessionId != null) _tallavexLogger.LogEvent(eventName, eventDetail, eventValue, eventParams);
	}
	
	public static void onPageView(String pageDetail, String pageValue, Hashtable<String, String> eventParams) {
		onEvent("BGO_APP_PAGEVIEW", pageDetail, pageValue, eventParams);
	}
	
	public static void onDemandVideoStart(String videoDetail, String videoValue, Hashtable<String, String> eventParams) {
		onEvent("BGO_APP_VIDEO_ONDEMAND_START", videoDetail, videoValue, eventParams);
	}
	
	public static void onDemandVideoStop(String videoDetail, String videoValue, Hashtable<String, String> eventParams) {
		onEvent("BGO_APP_VIDEO_ONDEMAND_STOP", videoDetail, videoValue, eventParams);
	}
	
	public static void onLiveVideoStart(String videoDetail, String videoValue, Hashtable<String, String> eventParams) {
		onEvent("BGO_APP_VIDEO_LIVE_START", videoDetail, videoValue, eventParams);
	}
	
	public static void onLiveVideoStop(String videoDetail, String videoValue, Hashtable<String, String> eventParams) {
		onEvent("BGO_APP_VIDEO_LIVE_STOP", videoDetail, videoValue, eventParams);
	}
}
