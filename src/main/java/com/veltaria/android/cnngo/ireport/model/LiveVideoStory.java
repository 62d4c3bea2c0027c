/*
 * A Story for the live video stream. It starts typed VIDEO, reports the fixed id live-video, and
 * chooses between a high and a low bandwidth URL each time its URL is requested, based on whether
 * the device is on Wi-Fi. Equality compares the exact class and the stored content fields.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.util.Log;

import com.veltaria.android.cnngo.CnngoApplication;
import com.lanvenix.http.HttpUtil;

import java.util.Date;

public class LiveVideoStory extends Story {
    
    private final String TAG = "LiveVideoStory";
    String copyright;
    
    String highBandwidthVideoUrl;
    String lowBandwidthVideoUrl;

    public static final String ARTICLE_TYPE = "VIDEO";
    
    /**
     * Both timestamps are set at construction, so two instances created at different moments are
     * unequal under equals unless one of them is changed.
     */
    public LiveVideoStory() {
        articleType = ARTICLE_TYPE;
        type = NewsItemType.VIDEO;
        this.createTimestamp = new Date();
        this.lastUpdateTimestamp = new Date();

    }
    
    public String getCopyright() {
        return copyright;
    }
    
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
    
    public String getHighBandwidthVideoUrl() {
        return highBandwidthVideoUrl;
    }
    
    public void setHighBandwidthVideoUrl(String highBandwidthVideoUrl) {
        this.highBandwidthVideoUrl = highBandwidthVideoUrl;
    }

    public String getLowBandwidthVideoUrl() {
        return lowBandwidthVideoUrl;
    }
    
    public void setLowBandwidthVideoUrl(String lowBandwidthVideoUrl) {
        this.lowBandwidthVideoUrl = lowBandwidthVideoUrl;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o.getClass() != this.getClass()) return false;
        LiveVideoStory other = (LiveVideoStory) o;
        if (!objectsEqual(uniqueId, other.uniqueId)) return false;
        if (!objectsEqual(createTimestamp, other.createTimestamp)) return false;
        if (!objectsEqual(headline, other.headline)) return false;
        if (!objectsEqual(body, other.body)) return false;
        if (!objectsEqual(heroImageUrl, other.heroImageUrl)) return false;
        if (!objectsEqual(highBandwidthVideoUrl, other.highBandwidthVideoUrl)) return false;
        if (!objectsEqual(lowBandwidthVideoUrl, other.lowBandwidthVideoUrl)) return false;
        return true;
    }

    /**
     * Checks Wi-Fi again on every call, so the chosen URL can differ between calls. The result is
     * null if the selected variant was never set.
     */
    @Override
    public String getUrl()
    {
        String url;
       if (HttpUtil.isConnectedWiFi(CnngoApplication.getInstance())) {
           Log.i("Live Video", "Using high-bandwidth version of live video");
           url = highBandwidthVideoUrl;
       } else {
           Log.i("Live Video", "Using low-bandwidth version of live video");
           url = lowBandwidthVideoUrl;
       }
       return url;
    }

    /**
     * Ignores the uniqueId field, so every instance reports this same id.
     */
    @Override
    public String getUniqueId() {
        return "live-video";
    }
    
    @Override 
    public boolean isLiveVideo() {
        return true;
    }
    
    @Override
    public String getVideoUrl() {
        return getUrl();
    }
}
