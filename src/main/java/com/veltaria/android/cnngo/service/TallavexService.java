package com.veltaria.android.cnngo.service;

import android.content.Context;

import com.tallavex.android.TallavexAgent;

import java.util.Hashtable;

/**
 * Single shared wrapper around TallavexAgent for session and event tracking.
 */
public class TallavexService {

	public static final String APPLICATION_KEY = "YOUR_TALLAVEX_APPLICATION_KEY";

	public static final String USER_ID = "CNNGo app for android";

	/**
	 * BGO_APP_PAGEVIEW, BGO_APP_PAGEVIEW
	 */
	public static final String BGO_APP_PAGEVIEW = "BGO_APP_PAGEVIEW";

	/**
	 * SECTION_FRONT_CLICK, SECTION_FRONT_CLICK
	 */
	public static final String SECTION_FRONT_CLICK = "SECTION_FRONT_CLICK";

	/**
	 * SUBSECTION_FRONT_CLICK, SUBSECTION_FRONT_CLICK
	 */
	public static final String SUBSECTION_FRONT_CLICK = "SUBSECTION_FRONT_CLICK";

	/**
	 * BGO_APP_IDLE_START, BGO_APP_IDLE_START
	 */
	public static final String BGO_APP_IDLE_START = "BGO_APP_IDLE_START";

	/**
	 * BGO_APP_IDLE_END, BGO_APP_IDLE_END
	 */
	public static final String BGO_APP_IDLE_END = "BGO_APP_IDLE_END";

	/**
	 * BGO_APP_SEARCH, BGO_APP_SEARCH
	 */
	public static final String BGO_APP_SEARCH = "BGO_APP_SEARCH";

	/**
	 * BGO_APP_SESSION_START, BGO_APP_SESSION_START
	 */
	public static final String BGO_APP_SESSION_START = "BGO_APP_SESSION_START";

	/**
	 * BGO_APP_SESSION_END, BGO_APP_SESSION_END
	 */
	public static final String BGO_APP_SESSION_END = "BGO_APP_SESSION_END";
	
	/**
	 * bgo_section, bgo_section
	 */
	public static final String BGO_SECTION = "bgo_section";

	/**
	 * bgo_subsection, bgo_subsection
	 */
	public static final String BGO_SUBSECTION = "bgo_subsection";

	/**
	 * bgo_custom1, bgo_custom1
	 */
	public static final String BGO_CUSTOM1 = "bgo_custom1";

	/**
	 * bgo_custom2, bgo_custom2
	 */
	public static final String BGO_CUSTOM2 = "bgo_custom2";

	/**
	 * City_Click, City_Click
	 */
	public static final String CITY_CLICK = "City_Click";

	/**
	 * RemoveCity_Click, RemoveCity_Click
	 */
	public static final String REMOVECITY_CLICK = "RemoveCity_Click";

	/**
	 * Share_Click, Share_Click
	 */
	public static final String SHARE_CLICK = "Share_Click";
	
	/**
	 * iReport_Click, iReport_Click
	 */
	public static final String IREPORT_CLICK = "iReport_Click";
	
	/**
	 * Article_Share, Article_Share
	 */
	public static final String ARTICLE_SHARE = "Article_Share";
	
	/**
	 * Facebook, Facebook
	 */
	public static final String FACEBOOK = "Facebook";
	
	/**
	 * Twitter, Twitter
	 */
	public static final String TWITTER = "Twitter";
	
	/**
	 * Email, Email
	 */
	public static final String EMAIl = "Email";
	
	/**
	 * Login, Login
	 */
	public static final String LOGIN = "Login";
	
	/**
	 * Register, Register
	 */
	public static final String REGISTER = "Register";
	
	/**
	 * Submit Video, Submit Video
	 */
	public static final String SUBMIT_VIDEO = "Submit Video";
	
	/**
	 * Submit Photo, Submit Photo
	 */
	public static final String SUBMIT_PHOTO = "Submit Photo";
	
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static TallavexService tallavexService = new TallavexService();
	/**
	 * Kept only so that endTallavexAnalysis can close the session opened with the same context.
	 */
	private Context context;
	public static TallavexService getInstance(){
		return tallavexService;
	}
	
	/**
	 * Must run before endTallavexAnalysis, which otherwise passes a null context when ending the
	 * session. The user id is set after the session starts.
	 */
	public void initTallavexAnalysis(Context context){
		this.context = context;
		TallavexAgent.onStartSession(context, APPLICATION_KEY);
		TallavexAgent.setUserId(USER_ID);
	}
	
	public void startTallavexAnalysis(String eventName){
		TallavexAgent.onEvent(eventName); 
	}
	
	public void startTallavexAnalysis(String eventName, String eventValue){
		TallavexAgent.onEvent(eventName, eventValue); 
	}
	
	public void startTallavexAnalysis(String eventName, String eventValue, String eventDetail){
		TallavexAgent.onEvent(eventName, eventValue, eventDetail);
	}
	
	public void startTallavexAnalysis(String eventName, String eventValue, String eventDetail, Hashtable<String, String> eventParameters){
		// The order here differs from the three-argument overload: eventDetail is passed before
		// eventValue.
		TallavexAgent.onEvent(eventName, eventDetail, eventValue, eventParameters); 
	}
	
	public void endTallavexAnalysis(){
		// The session-end event is recorded before the session closes.
		TallavexAgent.onEvent(BGO_APP_SESSION_END);
		TallavexAgent.onEndSession(context);
	}
}
