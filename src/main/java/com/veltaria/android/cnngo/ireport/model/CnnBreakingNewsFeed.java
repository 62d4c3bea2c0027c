/*
 * Defines a news feed that always reads one fixed Twitter timeline URL and parses it with the
 * shared breaking-news converter instance; the constructor passes the JSON and owning FeedSpace
 * unchanged to CnnNewsFeed.
 */
package com.veltaria.android.cnngo.ireport.model;

import com.veltaria.android.cnngo.ireport.service.CnnBreakingNewsJSONConverter;
import com.veltaria.android.cnngo.ireport.service.INewsConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class CnnBreakingNewsFeed extends CnnNewsFeed {

    /**
     * The query also asks for retweets through include_rts=true.
     */
    private static final String BREAKING_NEWS_TWITTER_BASE_URL = "http://api.twitter.com/1/statuses/user_timeline.json?screen_name=cnnbrk&include_rts=true";

    public CnnBreakingNewsFeed(JSONObject json, FeedSpace owner) throws JSONException {
        super(json, owner);
    }
    
    @Override
    protected String getFeedUrl() {
        return BREAKING_NEWS_TWITTER_BASE_URL;
    }

    @Override
    protected INewsConverter getConverter() {
        return CnnBreakingNewsJSONConverter.instance;
    }
}
