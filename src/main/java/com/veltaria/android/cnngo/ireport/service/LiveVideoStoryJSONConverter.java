/*
 * Turns fetched HTTP data into a LiveVideoStory: the raw data is first parsed into a JSONObject,
 * then convertFeedJSON copies each known key onto a new story. A document without an "id" key
 * yields null, which the poller's fetch task treats as no live video being available.
 */
package com.veltaria.android.cnngo.ireport.service;

import com.veltaria.android.cnngo.ireport.model.LiveVideoStory;
import com.lanvenix.http.Data;
import com.lanvenix.http.IDataConverter;
import com.lanvenix.http.JSONObjectConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A converter used to convert the data that is retrieved from the HTTP request 
 * and converting it into the Live Video Story model
 * 
 */

public final class LiveVideoStoryJSONConverter implements
		IDataConverter<LiveVideoStory> {
	/**
	 * Expects basic-form timestamps: year, month and day digits, a literal T, hours, minutes and
	 * seconds, then a numeric zone offset such as +0000.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");

	public LiveVideoStory convert(Data data) throws Exception{
			JSONObject articleJson = JSONObjectConverter.instance.convert(data);
			return convertFeedJSON(articleJson);
	}

	private LiveVideoStory convertFeedJSON(JSONObject articleJson) throws JSONException {
			LiveVideoStory story = null;
			// Without an id no story is built, even when the other keys are present.
			if(articleJson.has(("id"))) {
				story = new LiveVideoStory();
				story.setUniqueId(articleJson.getString("id"));
				if(articleJson.has("timestamp")) {
					try {
						// An unparseable timestamp is only printed; the story is still returned
						// with its create timestamp left unset.
						story.setCreateTimestamp(dateFormat.parse(articleJson.getString("timestamp")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if(articleJson.has("headline")) {
					story.setHeadline(articleJson.getString("headline"));
				}
				if(articleJson.has("description")) {
					story.setBody(articleJson.getString("description"));
				}
				if(articleJson.has("copyright")) {
					story.setCopyright(articleJson.getString("copyright"));
				}
				if(articleJson.has("images")) {
					// The images value must be a JSON object, or the cast throws
					// ClassCastException.
					JSONObject images = (JSONObject) articleJson.get("images");					
					// Only the image under the "320:254" key becomes the hero image; other keys
					// are ignored.
					if(images.has("320:254")) {
						story.setHeroImageUrl(images.getString("320:254"));
					}
				}
				if(articleJson.has("feeds")) {
					JSONObject feeds = (JSONObject) articleJson.get("feeds");					
					// The high and low entries fill separate bandwidth URLs, and either may be
					// absent.
					if(feeds.has("high")) {
						story.setHighBandwidthVideoUrl(feeds.getString("high"));
					}
					if(feeds.has("low")) {
						story.setLowBandwidthVideoUrl(feeds.getString("low"));
					}
				}
				if(articleJson.has("provider")) {
					story.setByline(articleJson.getString("provider"));
				}
			}
			return story;
	}
}
