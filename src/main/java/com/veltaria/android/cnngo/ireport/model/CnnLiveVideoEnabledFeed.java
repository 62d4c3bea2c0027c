/*
 * After each successful load, puts the current live video story, when the poller reports one, at
 * the front of the loaded list, then hands the list to the normal CnnNewsFeed handling.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.util.Log;

import com.veltaria.android.cnngo.ireport.service.LiveVideoExistencePoller;
import com.valdano.android.model.IListNewsItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CnnLiveVideoEnabledFeed extends CnnNewsFeed {

    public CnnLiveVideoEnabledFeed(JSONObject json, FeedSpace owner) throws JSONException {
        super(json, owner);
    }
    
    @Override
    protected void processNewsFeedLoadSuccess(List<IListNewsItem> listItems) {
        // This will inject the IListNewsItem representing the live video feed iff it currently exists. 
        Story liveVideoStory = LiveVideoExistencePoller.getLiveVideoStory();
        // Skipped when either is null; add(0, ...) shifts items down, so [a, b] becomes [live, a,
        // b].
        if ((liveVideoStory != null) && (listItems != null)){
            Log.e("Live Video", "Injecting live video story " + liveVideoStory.getHeadline() );
            listItems.add(0, liveVideoStory);
        }
        
        // Runs after the insertion so the superclass sees the live story first.
        super.processNewsFeedLoadSuccess(listItems);
    }

}
