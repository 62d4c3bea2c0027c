/*
 * Maps each JSON type string to the activity that shows such an item, the Story class to build for
 * it, and a converter created lazily. FeedSpace uses parse for a space's configured type.
 */
package com.veltaria.android.cnngo.ireport.model;

import com.veltaria.android.cnngo.ireport.service.CnnIReportFeedParser;
import com.veltaria.android.cnngo.ireport.service.CnnNewsJSONConverter;
import com.veltaria.android.cnngo.ireport.service.INewsConverter;
import com.veltaria.android.cnngo.ireport.ui.BaseActivity;
import com.veltaria.android.cnngo.ireport.ui.CnnIReportContentActivity;
import com.veltaria.android.cnngo.ireport.ui.StoryContentActivity;
import com.veltaria.android.cnngo.ireport.ui.VideoPlaybackActivity;

public enum NewsItemType {
    ARTICLE("article", StoryContentActivity.class, Story.class),
    VIDEO("video", VideoPlaybackActivity.class, Story.class),
    IREPORT("ireport", CnnIReportContentActivity.class, CnnIReport.class);

    /**
     * The string that parse compares with config values.
     */
    String jsonValue;
    Class<? extends BaseActivity> detailActivityClass;
    Class<? extends Story> storyClass;

    private volatile INewsConverter converter;

    NewsItemType(String jsonValue, Class<? extends BaseActivity> detailClass, Class<? extends Story> storyClass) {
        this.jsonValue = jsonValue;
        detailActivityClass = detailClass;
        this.storyClass = storyClass;
    }

    public Class<? extends Story> getStoryClass() {
        return storyClass;
    }

    public Class<? extends BaseActivity> getDetailActivityClass() {
        return detailActivityClass;
    }

    /**
     * Scans all three constants in order. An unknown or null value returns null instead of
     * throwing.
     */
    public static NewsItemType parse(String jsonValue) {
        for (NewsItemType type : NewsItemType.values()) {
            if (type.jsonValue.equals(jsonValue)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Creates the converter lazily with double-checked locking. The volatile field lets the
     * unlocked read see a fully built converter, and the second check under the lock stops two
     * threads from each building one. ARTICLE and VIDEO get a JSON converter whose default type is
     * that constant; IREPORT gets the iReport parser.
     */
    public INewsConverter getConverter() {
        if (converter == null) {
            synchronized (this) {
                if (converter == null) {
                    if (this == ARTICLE || this == VIDEO) {
                        CnnNewsJSONConverter newsConverter = new CnnNewsJSONConverter();
                        newsConverter.setDefaultType(this);
                        converter = newsConverter;
                    }
                    else
                    {
                        converter = new CnnIReportFeedParser();
                    }
                }
            }
        }
        return converter;
    }
}
