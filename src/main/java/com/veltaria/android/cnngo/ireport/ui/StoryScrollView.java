package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroller of a story. It only takes vertical drags for itself, so a horizontal fling
 * reaches the OnTouchListener that StoryContentActivity sets, which pages between stories.
 */
public class StoryScrollView extends ScrollView {

    public StoryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
