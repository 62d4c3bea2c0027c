package com.veltaria.android.cnngo.ireport.service;

import android.util.Log;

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
 * A Data converter which generates {@link IListNewsItem}s from JSON feed
 * response data.
 */
public final class CnnNewsJSONConverter implements INewsConverter {
	private static final String LOG_TAG = "CnnNewsJSON";
	private final String imageBaseUrlString = "http://images.example/media";
	/**
	 * The pattern has no zone, so the constructor's US Eastern setting decides how feed timestamps
	 * are read. This single instance is what getDateFormat hands out.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
    private NewsItemType defaultType = null;

	public CnnNewsJSONConverter() {
		dateFormat.setTimeZone(CustomDateUtils.TZ_CNN);
	}

	@Override
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	public String getImageBaseUrl() {
		return imageBaseUrlString;
	}

    /**
     * Applies to items in later convert calls that carry no "_type". Null leaves those items as
     * plain Story.
     */
    public void setDefaultType(NewsItemType type) {
        defaultType = type;
    }

	@Override
	public List<IListNewsItem> convert(Data object) throws Exception {
		// The response must parse as a JSON array, or conversion throws before any story is built.
        return convertFeedJSON(JSONArrayConverter.instance.convert(object));
	}

	private List<IListNewsItem> convertFeedJSON(final JSONArray articles)
			throws JSONException {
        final List<IListNewsItem> stories = new ArrayList<IListNewsItem>();

		int blogEntriesCount = 0;
		for (int x = 0; x < articles.length(); x++) {
			// Every element must be a JSON object. Any other element ends the whole conversion
			// with an exception.
			JSONObject articleJson = (JSONObject) articles.get(x);

			if (articleJson.has("articleId")) {
				String articleId = articleJson.getString("articleId");

                Class<? extends Story> storyClass = Story.class;
                // Precedence is "_type" first, then defaultType. With neither, the plain Story
                // class is used.
                NewsItemType type = defaultType;

                // first determine the type of Story to instantiate based off either the defaultType
                // remembered via setDefaultType or the value of the "_type" attribute
                String itemType = articleJson.optString("_type", null);
                if (itemType != null) {
                    type = NewsItemType.parse(itemType);

                }
                if (type != null) {
                    storyClass = type.getStoryClass();
                }

                // next get the Story from the FeedManager
				Story story = FeedManager.getStory(articleId, storyClass);

                // finally parse the json into the story
                story.parseJson(articleJson, type, this);

                // its possible that the type isn't set during parsing; add only if it's valid
                if (story.getArticleType() != null) {
                    stories.add(story);
                } else {
                    // stories without a recognized type are skipped and counted separately
                    blogEntriesCount++;
                }
			} else {
				Log.w(LOG_TAG, "Skipping story - missing articleId: "
						+ articleJson);
			}
		}
		// Reports the kept stories and the count of items left without an article type.
		Log.i("Feed Parser", "Parsed " + stories.size() + " stories."
				+ ((blogEntriesCount > 0) ? ("Skipped " + blogEntriesCount + " blog entries.")
				: ""));
        return stories;
	}
}
