package com.veltaria.android.cnngo;

import android.app.Activity;
import android.app.Application;

import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SectionItem;
import com.lanvenix.http.IHttpManagerDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Application class
 * 
 */

public class CnngoApplication extends Application implements IHttpManagerDelegate {

	/**
	 * Application global data variable
	 */

	public Hashtable<String, String> hashtable;

	/**
	 * Mode for switching test mode. 0 : Init State, 1 : Test Mode, 2 : No
	 * Test Mode
	 */
	public int modeFlag = Constants.TESTMODE_INIT;

	/**
	 * switch to home page and section list when menu is opened
	 */
	public Activity tempActivity;

	/**
	 * Home Page latest Item List and Titles
	 */
	public ArrayList<Item> homeLatestList;
	public ArrayList<SectionItem> homeSectionList;
	public Item homeItem;
	/**
	 * City Page latest Item List and Titles
	 */
	public ArrayList<Item> cityLatestList;
	public ArrayList<SectionItem> citySectionList;
	public Item cityItem;
	public String city;
	/**
	 * City lists
	 */
	public ArrayList<CityItem> cityList;

	/** Instance for CnngoApplication */
	private static CnngoApplication instance = null;

	/**
	 * Init all collected data on the Application Layer
	 */
	public void initAllVariable() {
		cityLatestList = null;
		citySectionList = null;
		homeLatestList = null;
		homeSectionList = null;
		homeItem = null;
		cityItem = null;
		cityList = null;
		city = null;
		tempActivity = null;
		hashtable = null;
		modeFlag = Constants.TESTMODE_INIT;
	}

	/**
	 * Let activity on the tempActivity back to last activity
	 */
	public void clearActivity() {
		// tempActivity must be non-null here. It is finished first, then dropped so the
		// Application keeps no reference to it.
		tempActivity.finish();
		tempActivity = null;
	}

	/**
	 * release cities data and other data collected from API
	 */
	public void releaseAllVariable() {
		// Releasing is the same reset as initAllVariable: every field goes back to null and
		// modeFlag to its initial state.
		initAllVariable();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is the only place instance is set, so getInstance returns null until the platform
		// has run this onCreate.
		instance = this;
	}

	/**
	 * HttpManager's service (started by ExpandedStaticAdActivity) needs nothing from the app: it
	 * registers no condition managers, so these only mark the service's life.
	 */
	public void onHttpManagerServiceStart() {
	}

	public void onHttpManagerServiceConnect() {
	}

	public void onHttpManagerServiceStop() {
	}

	/**
	 * Get Instance of the CnngoApplication
	 */
	public static final CnngoApplication getInstance() {
		return instance;
	}

}
