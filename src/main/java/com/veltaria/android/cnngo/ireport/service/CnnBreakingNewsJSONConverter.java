/*
 * Turns a breaking news feed into list items: convert reads the raw data as a JSON array, and each
 * element that has an id becomes a story fetched from FeedManager by that id and filled from its
 * JSON. Elements without an id are logged and dropped. The converter passes itself to each story's
 * parseJson, and the date format, image base URL and default type it holds are shared by every
 * conversion made through the public instance.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.util.Log;

import com.veltaria.android.cnngo.ireport.model.BreakingNewsStory;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.NewsItemType;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.Data;
import com.lanvenix.http.JSONArrayConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts Story instances out of a breaking news JSONArray.
 */
public final class CnnBreakingNewsJSONConverter implements INewsConverter {

    private static final String LOG_TAG = "CnnBreakingNewsJSONConverter";
 
    /** Shared instance */
    public static final INewsConverter instance = new CnnBreakingNewsJSONConverter();

    private final String imageBaseUrlString;

    /** JSON source timestamp format. */
    private final SimpleDateFormat dateFormat;
    private NewsItemType defaultType;

    public CnnBreakingNewsJSONConverter() {
        this.imageBaseUrlString = "http://i2.cdn.valdano.com/cnn";
        
        // The pattern has no zone field, so the zone set below decides which instant each
        // timestamp means.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this.defaultType = null;

        dateFormat.setTimeZone(CustomDateUtils.TZ_CNN);
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getImageBaseUrl() {
        return imageBaseUrlString;
    }

    /**
     * Used for items with no _type field; it stays null until set, and changing it affects every
     * later conversion by this instance.
     */
    public void setDefaultType(NewsItemType type) {
        this.defaultType = type;
    }

    @Override
    public List<IListNewsItem> convert(Data data) throws Exception {
        JSONArray breakingNewsFeed = JSONArrayConverter.instance.convert(data);
        return convertFeedJSON(breakingNewsFeed);
    }

    private List<IListNewsItem> convertFeedJSON(JSONArray breakingNewsFeed) throws JSONException {
        List<IListNewsItem> stories = new ArrayList<IListNewsItem>();

        int skippedCount = 0;
        for (int i = 0; i < breakingNewsFeed.length(); ++i) {
        	// Each array element is cast to a JSONObject, so any other element type throws
        	// ClassCastException and ends the whole conversion.
        	JSONObject arrayItemJson = (JSONObject) breakingNewsFeed.get(i);
            if (arrayItemJson.has("id")) {
            	String articleId = arrayItemJson.getString("id");
            	Log.w(LOG_TAG, "Found articleId: "+articleId);

            	NewsItemType type = defaultType;
				String itemType = arrayItemJson.optString("_type",null);
				// An item type given in the JSON overrides the default.
				if(itemType!=null) type = NewsItemType.parse(itemType);
            	
	            Story story = FeedManager.getStory(articleId, BreakingNewsStory.class);
	            story.parseJson(arrayItemJson, type, this);
	            stories.add(story);
	            ++skippedCount;
        	} else {
	            Log.w(LOG_TAG, "Missing articleId: "+arrayItemJson);
        	}
        }

        Log.i("Feed Parser", "Parsed " + stories.size() + " stories."
                + (skippedCount > 0 ? "Skipped " + skippedCount + " blog entries." : ""));

        return stories;
    }

}
