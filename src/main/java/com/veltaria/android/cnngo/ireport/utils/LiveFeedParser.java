/*
 * Parses the live-video response body into one JSONObject kept in the public parseResults field,
 * which fetchLiveVideoJSON reads after parse().
 */
package com.veltaria.android.cnngo.ireport.utils;

import com.veltaria.android.cnngo.ireport.service.CnnLog;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFeedParser extends BaseJSONParser {
	
	private static final String TAG = CnnLog.getTag(LiveFeedParser.class);
    public JSONObject parseResults = null;

    public LiveFeedParser(InputStream feed) {
        super(feed);
    }

	@Override
	protected boolean handleResults(JSONArray parseResults) {
		// Required override, we're not using this function
		return true;
	}

	/**
	 * A body that is not a JSON object leaves parseResults null and returns false.
	 */
	@Override
	protected boolean handleResults(String contents) {
		try {
			parseResults = new JSONObject(contents);
			return true;
		} catch (JSONException e) {
			CnnLog.e(TAG, CnnLog.getStackTraceString(e));
		}
		return false;
	}
}
