/*
 * Holds one grouping from feeds.json: a list of categories for each region, plus settings shared
 * by the grouping (url, item type, feed size limit and sharable flag). The constructor only
 * prepares an empty map, so parseNewsGrouping() must run afterwards to fill it. The static loader
 * in CnnNewsFeedCategory makes that call before storing the grouping.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CnnNewsFeedGrouping {
	private Map<Region, ArrayList<CnnNewsFeedCategory>> regionalCategories;
	private String name;
	private String url;
	private NewsItemType type;
	private int feedSizeLimit;
	private boolean sharable;
	
	CnnNewsFeedGrouping(String newsGroupingName, JSONObject newsGroupingJsonObject) throws JSONException {
		// Stays empty until parseNewsGrouping() runs.
		regionalCategories = new HashMap<Region, ArrayList<CnnNewsFeedCategory>>();
		this.name = newsGroupingName;
	}
	
	Map<Region, ArrayList<CnnNewsFeedCategory>> getRegionalCategories() {
		return regionalCategories;
	}
	
	void parseNewsGrouping(JSONObject jsonNewsGrouping) throws JSONException {
		Region[] regions = Region.values();
		
		for (Region region : regions) {
			JSONArray regionalCategoryJsonArray = null;
			// UNKNOWN is skipped, so it never gets an entry and getNewsFeedCategories() returns
			// null for it.
			if (region != Region.UNKNOWN) {
				try {
					String regionKey = region.getKey();
					Log.w("NewsCategories", "regionKey = " + regionKey);
					// A region missing from the JSON is ignored here, leaving the array null, so
					// that region gets an empty list.
					regionalCategoryJsonArray = jsonNewsGrouping.getJSONArray(region.getKey());
				} catch (JSONException e) {
					
				}
				
				// Read again for each region with the same result; a missing "url" throws and
				// aborts the whole grouping.
				url = jsonNewsGrouping.getString("url");
				// The type is set only when "type" is present, so otherwise it stays null.
				String typeString = jsonNewsGrouping.optString("type", null);
				if (typeString != null) {
					type = NewsItemType.parse(typeString);
				}
				// When absent, the limit is 10 and sharable is true.
				feedSizeLimit = jsonNewsGrouping.optInt("feedSizeLimit", 10);
				sharable = jsonNewsGrouping.optBoolean("sharable", true);
				
				
				ArrayList<CnnNewsFeedCategory> regionalNewsCategories = buildCnnNewsFeedCategories(regionalCategoryJsonArray);
				regionalCategories.put(region, regionalNewsCategories);
				
			}
		}
		
	}
	
	public ArrayList<CnnNewsFeedCategory> getNewsFeedCategories(Region region) {
		return regionalCategories.get(region);
	}
	
	/**
	 * Every element must be an object with the fields a category requires; any failure is printed
	 * and rethrown, which aborts parsing of the grouping.
	 */
	private ArrayList<CnnNewsFeedCategory> buildCnnNewsFeedCategories(JSONArray regionalCategoryJsonArray) throws JSONException {
		ArrayList<CnnNewsFeedCategory> regionalNewsCategories = new ArrayList<CnnNewsFeedCategory>();
		if (regionalCategoryJsonArray != null) {
			for (int i=0; i < regionalCategoryJsonArray.length(); i++) {
				JSONObject jsonFeedCategory;
				try {
					jsonFeedCategory = regionalCategoryJsonArray.getJSONObject(i);
					CnnNewsFeedCategory cnnNewsFeedCategory = new CnnNewsFeedCategory(jsonFeedCategory, this);
					regionalNewsCategories.add(cnnNewsFeedCategory);
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return regionalNewsCategories;
	}

	String getName() {
		return name;
	}

	String getUrl() {
		return url;
	}

	NewsItemType getType() {
		return type;
	}

	int getFeedSizeLimit() {
		return feedSizeLimit;
	}
	
	boolean isSharable() {
		return sharable;
	}
	
	@Override
	public String toString() {
		// The fields are joined without separators between them.
		return "CnnNewsFeedGrouping [" +
				"name=" + name +
				"url=" + url +
				"type=" + type +
				"feedSizeLimit=" + feedSizeLimit +
				"sharable=" + sharable + 
				", regionalCategories=" + regionalCategories + "\n" +
				"]";
	}

}
