package com.veltaria.android.cnngo;

/**
 * Just like Constants class
 * 
 */

public class Constants {

	/** Exception for UnknownHostException */
	public static final int EXCEPTION_UNKNOWNHOSTEXCEPTION = -1;
	/** Exception for ConnectTimeoutException */
	public static final int EXCEPTION_CONNECTTIMEOUTEXCEPTION = -2;

	//debug flag
	public static final boolean IS_DEBUG_MODE = false;
	
	/** Logcat tag */
	public static final String LOG_TAG = "CNNGo";
	/** Package name */
	public static final String PACKAGE_NAME = "com.veltaria.android.cnngo";

	/** Test image link */
	public static final String TEST_IMAGE_LINK = "http://www.travelsite.example/sites/default/files/imagecache/mobile_80x80/2011/10/14/Tourist-preview.jpg";
	
	/** Value for the position */
	public static final String POSITION = "position";
	/** Test mode not chosen yet (CnngoApplication.modeFlag); 1 is test mode, 2 no test mode */
	public static final int TESTMODE_INIT = 0;
	
	/** Size for group*/
	public static final int DEFAULT_GROUP_SIZE = 13;

	/**
	 * Same value as WHITE_POINT, so the two point states cannot be told apart by this number.
	 * GalleryActivity uses the gray_point and white_point drawables directly instead.
	 */
	public static final int GRAY_POINT = 0;
	
	/**
	 * Equal to GRAY_POINT; see there.
	 */
	public static final int WHITE_POINT = 0;
	
	/** Value for section_name */
	public static final String CURRENT_SECTION_NAME = "current_section_name";
	/** Extra data for transferring city section item list */
	public static final String SECTION_VIEW = "section_view";
	/** Extra data for transferring city url */
	public static final String CITY_URL = "city_url";
	/** Extra data for transferring city value */
	public static final String CITY_VALUE = "city_value";
	/** Extra data for transferring city name */
	public static final String CITY_NAME = "city_name";
	/** Extra data for transferring city item */
	public static final String CITY_ITEM = "city_item";

	/** Extra data for transferring image path for home page */
	public static final String HOME_IMAGE_X = "home_image_x";
	/** Extra data for transferring image size for home page */
	public static final String HOME_IMAGE_Y = "home_image_Y";
	/** Extra data for transferring image path for city page */
	public static final String CITY_IMAGE = "city_image";
	
	/** Extra data for home page */
	public static final String HOME = "home";
	/** Extra data for city page */
	public static final String CITY = "city";
	/** Extra data for photo page */
	public static final String PHOTO = "gallery";
	/** Extra data for search page */
	public static final String SEARCH = "search";
	/** Extra data for article page */
	public static final String ARTICLE = "article";


	/** key data that a item comes from search */
	public static final String KEY_SEARCH = "key_search";
	/** key data for the flag */
	public static final String KEY_FLAG = "key_flag";
	/** key data for the fetching logic action */
	public static final String KEY_TYPE = "key_type";
	/** key data for the section */
	public static final String KEY_SECTION = "key_section";
	/** key data for the item */
	public static final String KEY_ITEM = "key_item";
	/** key data for the item list */
	public static final String KEY_ITEM_LIST = "key_item_list";
	/** key data for nid */
	public static final String KEY_NID = "key_nid";
	/** key data for ad */
	public static final String KEY_AD = "key_ad";

	/** key data for the share type */
	public static final String KEY_SHARE_TYPE = "key_share_time";

	/** key data for the search word */
	public static final String KEY_SEARCH_WORD = "key_search_word";

	/** Notification for download image*/
	public static final String ACTION_NOTIFY_DOWN_IMAGE = "come.veltaria.android.cnngo.download.image.action";

	/** CITY */
	/** City: Tokyo */
	public static final String CITY_TOKYO = "tokyo";
	/** City: Seoul */
	public static final String CITY_SEOUL = "seoul";
	/** City: Hong Kong */
	public static final String CITY_HONGKONG = "hong-kong";
	/** City: Singapore */
	public static final String CITY_SINGAPORE = "singapore";
	/** City: Shanghai */
	public static final String CITY_SHANGHAI = "shanghai";
	/** City: Mumbai */
	public static final String CITY_MUMBAI = "mumbai";
	/** City: Sydney */
	public static final String CITY_SYDNEY = "sydney";
	/** City: Bangkok */
	public static final String CITY_BANGKOK = "bangkok";
	/** City: Default */
	public static final String CITY_DEFAULT = "Cities";

	/** Friendly Tempalte Name */
	
	/** Fresh: Latest */
	public static final String FRESH = "Latest";
	/** All: All */
	public static final String ALL = "All";
	
	/** Languages */
	/** Preference key for the city */
	public static final String PREFERENCE_CITY = "preference_city";
	/** Simple Chinese */
	public static final String SIMPLE = "简体中文";
	/** Traditional Chinese */
	public static final String TRADITIONAL = "繁體中文";
	/** Korean */
	public static final String KOREAN = "한글";
	/** Japanese */
	public static final String JAPANESE = "日本語";
	
	/** Chinese words for localizetion*/
	/** The latest photos */
	public static final String ZUIXIN = "最新";
	
	/**
	 * Mutable, unlike the rest of this class, so one flag is shared by the whole process. It is
	 * false only when the class loads and otherwise keeps the last written value across
	 * activities.
	 */
	public static boolean isShowingExceptionDialog = false;
}
