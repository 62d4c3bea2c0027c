/*
 * Reads feeds.json from the app assets once, when the class is loaded, into a static map from each
 * top-level key to a CnnNewsFeedGrouping. Each grouping then builds these category objects, one
 * list per region. getNewsFeedCategories() looks a grouping up by key and returns its categories
 * for a region as an array. Each category takes its title, id, ad rollup, optional ad section and
 * size limit from its JSON entry.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.ireport.service.FetchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Represents categories of feeds which can power a news feed.
 * 
 * These objects come from the feeds.json file in the assets folder
 * 
 */
public class CnnNewsFeedCategory {
	private static final String LOG_TAG = "CnnNewsFeedCategory";
	
	private String id;
	private String title;

	private int feedSizeLimit;

	private String adRollup;
	private String adSection;
	private CnnNewsFeedGrouping newsFeedGrouping;

	
	/**
	 * Filled only by the static initializer; its keys are the top-level keys of feeds.json.
	 */
	private static Map<String, CnnNewsFeedGrouping> cnnNewsFeedGroupings = new HashMap<String, CnnNewsFeedGrouping>();
	
	/**
	 * Static Constructor
	 */
	static {
		// An unreadable asset fails class loading, as a RuntimeException wrapped by the static
		// initializer, while malformed top-level JSON is only printed and leaves the map empty.
		try {
			String jsonString = FetchUtils.convertStreamToString(CnngoApplication.getInstance().getAssets().open("feeds.json"));
			parseJsonNewsGroupings(new JSONObject(jsonString));
		} catch (IOException e) {
			throw new RuntimeException("Cannot read jsonFeedCategory file: " + e.toString(), e);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param jsonFeedCategory
	 * @param newsFeedGrouping
	 * @throws JSONException
	 */
	public CnnNewsFeedCategory(JSONObject jsonFeedCategory, CnnNewsFeedGrouping newsFeedGrouping) throws JSONException {
		this.newsFeedGrouping = newsFeedGrouping;
			// "title", "id" and "rollup" are required and throw JSONException if absent; the
			// section defaults to empty and the limit to 10.
			title = jsonFeedCategory.getString("title");
			id = jsonFeedCategory.getString("id");
			adRollup = jsonFeedCategory.getString("rollup");
			adSection = jsonFeedCategory.optString("section", "");
			feedSizeLimit = jsonFeedCategory.optInt("limit", 10);
	}

	/**
	 * Sharable anywhere
	 */
	public boolean isPeopleSharable() {
		// Comes from the grouping's "sharable" value, which defaults to true.
		return newsFeedGrouping.isSharable();
	}
	
	public String getTitle() {
		return title;
	}

	public String toString() {
		return "CnnNewsFeedCategory [id=" + id + ", title=" + title + "\n" +
				", adRollup=" + adRollup + "\n" +
				", adSection=" + adSection + "\n" +
				", feedSizeLimit=" + feedSizeLimit + "\n" +
				"]";
	}
	
	/**
	 * 
	 * @param region
	 */
	public static CnnNewsFeedCategory[] getNewsFeedCategories(String newsGroupingType, Region region) {
		CnnNewsFeedGrouping cnnNewsFeedGrouping = cnnNewsFeedGroupings.get(newsGroupingType);
		
		ArrayList<CnnNewsFeedCategory> newsFeedCategoryList = cnnNewsFeedGrouping.getNewsFeedCategories(region);
		// An empty region list gives an empty array.
		return newsFeedCategoryList.toArray(new CnnNewsFeedCategory[0]);
	}
	
	/**
	 * Each grouping is parsed on its own: one that fails, for example from a missing "url" or a
	 * bad category, is logged and left out while the rest still load.
	 */
	private static void parseJsonNewsGroupings(JSONObject allJsonCnnNewsFeedCategories) {
		Iterator<String> newsGroupingIterator = allJsonCnnNewsFeedCategories.keys();
		String newsGroupingKey;
		
		while (newsGroupingIterator.hasNext()) {
			newsGroupingKey = newsGroupingIterator.next();
			try {
				JSONObject jsonNewsGrouping = allJsonCnnNewsFeedCategories.getJSONObject(newsGroupingKey);
				CnnNewsFeedGrouping cnnNewsFeedGrouping = new CnnNewsFeedGrouping(newsGroupingKey, jsonNewsGrouping);
				cnnNewsFeedGrouping.parseNewsGrouping(jsonNewsGrouping);
				cnnNewsFeedGroupings.put(newsGroupingKey, cnnNewsFeedGrouping);
				Log.d(LOG_TAG, "newsGroupingKey = " + newsGroupingKey);
			} catch (JSONException e) {
				Log.d(LOG_TAG, "newsGroupingKey = " + newsGroupingKey, e);
			}
		}
		
	}
	
	public static void printNewsGroupings() {
		Set<Map.Entry<String, CnnNewsFeedGrouping>> entries = cnnNewsFeedGroupings.entrySet();
		// HashMap iteration, so groupings are logged in no fixed order.
		for (Iterator<Map.Entry<String, CnnNewsFeedGrouping>> iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry<String, CnnNewsFeedGrouping> entry = iterator.next();
			Log.w("NewsCategories", "NewsGroupKey = " + entry.getKey());
			Log.i("NewsCategories", "NewsGroup = " + String.valueOf(entry.getValue()));
		}
		
	}


}
