/*
 * Turns a list of news items, each treated as a Story, into list rows for an ad-aware parent
 * adapter. The layout for each row depends on the article type, and the first row can become a
 * larger hero row. The parent asks for view types and rows through the getContent* overrides.
 * getContentItemView reuses a recycled row only when its tag matches the story's article type;
 * otherwise createRowView inflates a new one. Check marks live in mSelections, keyed by story id:
 * toggleSelectionForPosition flips them, setStoryEditModeEnabled shows or hides them, and
 * getItemsToDelete collects the checked stories.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.BreakingNewsStory;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.service.CustomDateUtils;
import com.valdano.ad.ui.AdListNewsItemAdapter;
import com.valdano.android.model.IListNewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Custom array adapter for a story list view. Items displayed in the story list
 * may have check boxes if user is in edit mode.
 *
 */
public class StoryArrayAdapter extends AdListNewsItemAdapter
{
    /**
     * The same list handed to the parent adapter. getItemsToDelete casts every element to Story,
     * so every element must be one.
     */
    private List<IListNewsItem>     mNewsItems;
    /**
     * Selection flags are keyed by unique id, not by position, so they stay with the story. A
     * missing key counts as unchecked, and unchecking keeps the entry as false.
     */
    private Map<String,Boolean>     mSelections;
    /**
     * When false, rows never look up the check image, and isSpecialRow never reports a hero row.
     */
    private boolean					mCanEditStories;
    
    private boolean                 mEditEnabled; // is editing enabled?
    
    /**
     * Read once in the constructor; a change of orientation only shows once a new adapter is
     * built.
     */
    private boolean     mPortrait     = false;
    private boolean	treatFirstSpecial;

    private static final int NUM_VIEWTYPES   = 2;
    /**
     * The first-row type is returned only in portrait, at position 0, with treatFirstSpecial set;
     * every other row gets VIEWTYPE_REST.
     */
    private static final int VIEWTYPE_FIRST    = 1;
    private static final int VIEWTYPE_REST = 2;

    public StoryArrayAdapter(Context context, List<IListNewsItem> storys, boolean canEditStories,
        boolean treatFirstSpecial)
    {
        super(context, storys);
        
        mNewsItems = storys;
        mSelections = new HashMap<String, Boolean>();
        mCanEditStories = canEditStories;
        this.treatFirstSpecial = treatFirstSpecial;
        
        Configuration cfg = context.getResources().getConfiguration();
        mPortrait = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
    }
    
    /**
     * For each selection entry, scans every item and adds the stories whose id matches an entry
     * that is true, so the cost is selections times items. If the same id appears twice in the
     * list, that story is added twice.
     */
    public List<Story> getItemsToDelete() 
    {
        List<Story> itemsToDelete = new ArrayList<Story>();
        for (Map.Entry<String, Boolean> entry: mSelections.entrySet())
        {
            for (IListNewsItem item : mNewsItems)
            {
               Story story = (Story)item;
               if (entry.getValue() && entry.getKey().equals(story.getUniqueId()) ) 
               {
                   itemsToDelete.add(story);
               }
            }
        }
        return itemsToDelete;
    }

    /**
     * Set edit mode status on story list
     * @param enabled
     */
    public void setStoryEditModeEnabled(boolean enabled)
    {
        mEditEnabled = enabled;
        // Redraws the list so every visible row applies the new visibility of its check image.
        notifyDataSetChanged();
    }

    @Override
    protected int getContentViewTypeCount()
    {
        return NUM_VIEWTYPES;
    }

    @Override
    protected int getContentItemViewType(int position)
    {
        // Unlike isSpecialRow, this test ignores edit capability and article type; createRowView
        // alone decides which layout a row actually gets.
        int rc;
        if (mPortrait && 
            position == 0 && 
            treatFirstSpecial)
            {
            rc = VIEWTYPE_FIRST;
            }
        else
            {
            rc = VIEWTYPE_REST;
            }
        return rc;
    }

    @Override
    protected View getContentItemView(int position, View rowView, ViewGroup parent)
    {
        Story story = (Story)getItem(position);
        
        // The tag holds the article type because VIDEO, breaking-news and headline rows use
        // different layouts and child views. A recycled row of another type is thrown away.
        if (rowView == null || !story.getArticleType().equals(rowView.getTag()))
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            
            rowView = createRowView(position, parent, inflater);
            rowView.setTag(story.getArticleType());
        }

        Log.d("Story Adapter", "Story type " + story.getArticleType());
        
        // Add text to news headline
        TextView textView = (TextView) rowView.findViewById(R.id.list_item_text);

        // A live video's headline gets a bold "LIVE: " prefix, rendered through Html.fromHtml.
        if (story.isLiveVideo()) {
        	textView.setText(Html.fromHtml("<b><font color=#ffffff>LIVE: </font></b>" + story.getHeadline()));
        	
        } else {
        	textView.setText(story.getHeadline());
        }

        // Add subheadline
        TextView headline_created_atView = (TextView)rowView.findViewById(R.id.headline_created_at);

        Log.d("Adapter", "Article type is " + story.getArticleType()); 
        // Non-live VIDEO rows show the duration, or blank text if there is none. Breaking news
        // shows its creation time, or hides the line when there is no timestamp. Every other type,
        // live video included, hides the line.
        if (story.getArticleType().equals("VIDEO") && !story.isLiveVideo()) {
            headline_created_atView.setVisibility(View.VISIBLE);
            if (story.getVideoDuration() != null) {
            	headline_created_atView.setText(story.getVideoDuration());
            } else {
            	headline_created_atView.setText("");
            }
            
        } else if (story.getArticleType().equals(BreakingNewsStory.ARTICLE_TYPE)) {
        	
        	if (story.getCreateTimestamp() != null) {
        		headline_created_atView.setVisibility(View.VISIBLE);
        		CustomDateUtils.setUpdatedText(headline_created_atView, story.getCreateTimestamp().getTime(), 
        				CustomDateUtils.getLongArticleTimestampFormat());
        	} else {
        		headline_created_atView.setVisibility(View.GONE);
        	}
        } else if (headline_created_atView != null) {
            headline_created_atView.setVisibility(View.GONE);
        }
        
        ImageView storyImage = (ImageView) rowView.findViewById(R.id.image_view_headline_thumb);

        // populate the story image in the view
        if (isSpecialRow(position, story))
        {
            story.populateHeroImage(storyImage);
        }
        else
        {
            story.populateThumbnailImage(storyImage);
        }

        // set the check box
        if ( mCanEditStories )
        {
            String storyID = story.getUniqueId();
            Boolean checkValue = mSelections.get(storyID);
            
            ImageView itemCheckImage = (ImageView) rowView.findViewById(R.id.check_item_image);
            itemCheckImage.setVisibility(mEditEnabled ? View.VISIBLE: View.GONE);
            // A null entry (a story never toggled) shows the grey circle, the same as an entry set
            // to false.
            itemCheckImage.setImageResource(checkValue != null && checkValue ? R.drawable.checkbox_red_circle : R.drawable.checkbox_grey_circle);
        }
        
        return rowView;
    }

    /**
     * Example: in portrait at position 0, with treatFirstSpecial set, editing not allowed and a
     * VIDEO story, this inflates list_item_video_first. A breaking-news story at position 0 fails
     * isSpecialRow and gets list_item_breaking_news.
     */
    protected View createRowView(int position, ViewGroup parent,
        LayoutInflater inflater)
    {
        View rowView;
        Story story = (Story)getItem(position);
        if (isSpecialRow(position, story))
        {
            if ( story.getArticleType().equals("VIDEO"))
                rowView = inflater.inflate(R.layout.list_item_video_first, parent, false);
            else
            	rowView = inflater.inflate(R.layout.list_item_headline_first, parent, false);
        }
        else
        {
        	if ( story.getArticleType().equals("VIDEO"))
        		rowView = inflater.inflate(R.layout.list_item_video, parent, false);
            else if ( story.getArticleType().equals(BreakingNewsStory.ARTICLE_TYPE))
            	rowView = inflater.inflate(R.layout.list_item_breaking_news, parent, false);
            else
            	rowView = inflater.inflate(R.layout.list_item_headline, parent, false);
        }
        return rowView;
    }
    
    /**
     * A hero row needs all five conditions. Any stories list that allows editing always uses
     * regular rows, which is what lets the check image live in the regular layouts.
     */
    private boolean isSpecialRow(int position, Story story)
    {
        return (position == 0 && 
                mPortrait &&
                treatFirstSpecial && 
                !mCanEditStories && 
                !(story.getArticleType().equals(BreakingNewsStory.ARTICLE_TYPE)));
    }

    /**
     * Missing becomes false, then is stored as true; the next call stores false. The redraw shows
     * the new check image at once.
     */
    public void toggleSelectionForPosition(int index)
    {
        Story story = (Story)getItem(index);
        String storyID = story.getUniqueId();
        Boolean checked = mSelections.get(storyID);
        if (checked == null)
        {
            checked = false;
        }
        mSelections.put(storyID, !checked);
        notifyDataSetChanged();
    }
}
