/*
 * Shows one news story in detail and lets the reader swipe sideways through the list of stories it
 * was opened with. parseIntent fills story, stories and the ad key from the launching intent,
 * either from a widget or from a feed. onResume then clears the views and renderContent rebuilds
 * them from story. A fling picks the neighbouring story, saves and restores scroll offsets,
 * re-renders and animates the flipper. The selected index and the AdManager live in a retained
 * object so that a configuration change keeps them, and the share action button opens a dialog of
 * sharing and saving options for the current story.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ShareActivity;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeed;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.CustomDateUtils;
import com.veltaria.android.cnngo.service.TallavexService;
import com.valdano.ad.AdManager;
import com.valdano.ad.url.AdTagKey;
import com.valdano.ad.url.IAdTagKey;
import com.lanvenix.http.HttpBitmapLoadTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Main detail Activity for showing story details, inflates the story detail
 * layouts.
 */
public class StoryContentActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Pixel thresholds read by onFling: a horizontal move of more than 120 px, with less than 250
     * px of vertical drift and more than 200 px per second of horizontal velocity, counts as a
     * story swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Story currently on screen; set by parseIntent and by each fling, and read by renderContent
     * and the share dialog.
     */
    protected Story story;

    protected TextView mHeadline;
    protected TextView mNavigationIndicator;
    private TextView mByline;
    private TextView mUpdated;
    private ImageView mt1Image;

    private LinearLayout mContent;

    private WebView mHighlights;

    private String mFeedName;

    private TextView mPhotoCaption;

    /**
     * Stories the reader can swipe through, in intent order. It starts empty, so its length can be
     * read before parseIntent runs, and the widget path leaves it empty, which gives zero pages
     * and no swipes.
     */
    private Story[] stories = new Story[0];

    private GestureDetector gestureDetector;

    private PageIndicatorView pageIndicator = null;

    private StoryScrollView storyScrollView;

    /**
     * Set to "Swiped" just before a fling calls renderContent and cleared at the end of
     * renderContent, so it is non-null only while a swipe-triggered render runs.
     */
    private String tallavexSwipe = null;

    private static final String TAG = "StoryContentActivity";

    private float mTextSizeSp;
    private SharedPreferences mPrefs;

    /**
     * Replaced in onCreate by the instance retained from a previous configuration, when there is
     * one.
     */
    private RetainedStoryContentState retainedStoryContentState = new RetainedStoryContentState();

    /**
     * Holds what must survive a configuration change: storyIndex is the position of story within
     * stories, and adManager keeps serving ads for the new instance.
     */
    private class RetainedStoryContentState {
        public int storyIndex = 0;
        public AdManager adManager = new AdManager();
    }

    View.OnTouchListener gestureListener;

    private TextView mEditorsNote;

    private IAdTagKey adTagKey;

    /**
     * Vertical scroll offset per story, indexed like stories; a fling stores the offset of the
     * story it leaves and restores the one it enters, and 0 is used for stories not yet visited.
     */
    private int[] savedScrollPositions;

    private ViewFlipper vf;

    private String mStoryHeadline;

    private String mStoryUrl;

    private CnnNewsFeed feed;

    private String componentName;

    private FeedSpace feedSpace;

    /**
     * Handing back the retained state lets getLastNonConfigurationInstance in the next onCreate
     * return the same index and AdManager.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return retainedStoryContentState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Null on a first launch, so a fresh state with index 0 is created below.
        retainedStoryContentState = (RetainedStoryContentState) getLastNonConfigurationInstance();
        if (retainedStoryContentState == null) {
            retainedStoryContentState = new RetainedStoryContentState();
        }
        Intent intent = getIntent();
        // The layout must be set before setUpUiViews looks up views, and parseIntent must run
        // after setUpUiViews because the widget path loads the hero image into mt1Image.
        setContentView(R.layout.story_content_wrapper);
        setUpUiViews();
        if (intent != null) {
            parseIntent(intent);
        }
        setupActionBar();
        // The touch listener passes every event to the detector and consumes the event only when
        // the detector reports it handled, which happens for a fling with both events present.
        gestureDetector = new GestureDetector(new StoryViewGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d(TAG, "Touched");
                if (gestureDetector.onTouchEvent(event)) {
                    Log.d(TAG, "On Touch");
                    return true;
                }

                return false;
            }
        };

        // Sized here, after parseIntent, so it has one slot per story in the list.
        savedScrollPositions = new int[stories.length];

        pageIndicator = (PageIndicatorView) findViewById(R.id.page_indicator);
        pageIndicator.setNumPages(stories.length);
        // Shows the index found by parseIntent, or the retained one on the widget path.
        pageIndicator.setSelectedPage(retainedStoryContentState.storyIndex);

        storyScrollView = (StoryScrollView) findViewById(R.id.scroll_content);

        // The same gesture listener goes on the scroll view, the highlights web view and the
        // flipper, so a fling over any of them changes story.
        storyScrollView.setOnClickListener(this);
        storyScrollView.setOnTouchListener(gestureListener);

        mHighlights.setOnClickListener(this);
        mHighlights.setOnTouchListener(gestureListener);

        vf.setOnClickListener(this);
        vf.setOnTouchListener(gestureListener);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reads the launching intent in one of two ways. A widget launch carries the Story itself plus
     * an ad rollup string. A feed launch carries an article id, a feed space name, a feed index
     * and the list of item ids, and these are looked up through FeedManager.
     */
    private void parseIntent(Intent intent) {
        boolean fromWidget = intent.getBooleanExtra(NewsWidget.WIDGET_NAME, false);
        if (fromWidget) {
            componentName = "Widget";
            story = (Story) intent.getParcelableExtra("story");
            mFeedName = intent.getStringExtra("feedName");
            String adRollup = intent.getStringExtra("adRollup");
            Log.i(TAG, "adRollup = " + adRollup);
            adTagKey = new AdTagKey(adRollup);
            // The widget path starts loading the hero image in the background at once;
            // renderContent later also calls populateHeroImage.
            new HttpBitmapLoadTask(story.getHeroImageUrl(), mt1Image).execute();
        } else {
            componentName = intent.getExtras().getString("component");

            story = FeedManager.getStory(intent.getExtras().getString(
                    "articleId"), null);

            // The feed space, feed and story list are resolved only while feedSpace is still null,
            // so a later intent such as one from onNewIntent reuses the list from the first one.
            if (feedSpace == null) {
                feedSpace = FeedManager.getFeedSpace(intent.getExtras()
                        .getString("feedSpace"), UserProfile.sharedInstance().getCurrentRegion());
                // Bundle.getInt returns 0 when "feedIndex" is absent, so the first feed of the
                // space is used then.
                feed = feedSpace.feeds()[intent.getExtras().getInt("feedIndex")];

                ArrayList<String> storyIds = intent
                        .getStringArrayListExtra("itemIds");

                if (storyIds != null) {
                    stories = new Story[storyIds.size()];
                    for (int i = 0; i < storyIds.size(); i++) {
                        stories[i] = FeedManager.getStory(
                                storyIds.get(i), null);
                    }
                } else {
                    Log.w(TAG, "Item Ids is null");
                    stories = new Story[0];
                }
            }
            // The feed doubles as the ad tag key.
            adTagKey = feed;

            // Selects the position of story in the list, defaulting to 0. Example: ids [a, b, c]
            // with articleId c give index 2; an id missing from the list, or a null story, leaves
            // index 0.
            retainedStoryContentState.storyIndex = 0;
            if (story != null) {
                for (int i = 0; i < stories.length; i++) {
                    if (story.equals(stories[i])) {
                        retainedStoryContentState.storyIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Text size comes from the "text_size" preference string, with "14" as the default; a
        // value that does not parse as a number makes the Float constructor throw.
        FeedManager.deactivate(false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mTextSizeSp = new Float(mPrefs.getString("text_size", "14"));

        // Content is cleared before rendering because renderContent appends paragraph views to
        // mContent and does not remove old ones.
        if (stories != null) {
            clearStoryContent();
            renderContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writes the id of the story last shown into this activity's intent, so a parseIntent that
        // reads this same intent again selects that story rather than the one first opened.
        Intent intent = getIntent();
        if (story != null) {
            intent.putExtra("articleId", story.getUniqueId());
        }
        // save story id
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 101 and the Facebook and Twitter sharing request codes are
        // dropped here and never reach the base class.
        switch (requestCode) {

        case 101:
        case SharingActivity.REQUEST_CODE_FACEBOOK:
        case SharingActivity.REQUEST_CODE_TWITTER:
            break; // do nothing
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Looks up every view renderContent fills, so it must run after setContentView and before any
     * rendering.
     */
    private void setUpUiViews() {
        vf = (ViewFlipper) findViewById(R.id.ViewFlipper);

        mHeadline = (TextView) findViewById(R.id.headline);
        mNavigationIndicator = (TextView) findViewById(R.id.story_content_navigation_indicator);
        mContent = (LinearLayout) findViewById(R.id.story_content);
        mUpdated = (TextView) findViewById(R.id.update_time);
        mt1Image = (ImageView) findViewById(R.id.t1_image);
        mByline = (TextView) findViewById(R.id.byline);
        mHighlights = (WebView) findViewById(R.id.story_highlights);
        mHighlights.setBackgroundColor(getResources().getColor(R.color.black_color));
        // With no caching, each loadData call on the highlights view shows the newly passed HTML.
        mHighlights.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mPhotoCaption = (TextView) findViewById(R.id.photo_caption);
        mEditorsNote = (TextView) findViewById(R.id.editors_note);
    }

    /**
     * Resets every story field to an empty or placeholder state, so nothing from the previous
     * story remains while the next one renders; the hero image shows the loading drawable until a
     * new image arrives.
     */
    private void clearStoryContent() {
        mHeadline.setText("");
        // The indicator is looked up again in setupNavigationIndicator when it is null, so the
        // null case is tolerated here.
        if (mNavigationIndicator != null)
            mNavigationIndicator.setText("");
        mContent.removeAllViews();
        mUpdated.setText("");
        mByline.setText("");
        mt1Image.setImageResource(R.drawable.ic_loading);
        mPhotoCaption.setText("");
        mEditorsNote.setText("");
        mHighlights.loadData("", "text/html", "utf-8");

    }

    @Override
    protected void setupActionTitle() {
        ((ImageView) findViewById(R.id.actionbar_imv_title))
                .setImageResource(R.drawable.header_logo_headlines);
    }

    /**
     * Populates layout with story details. You should only have to call this if
     * you a setting a new story in to this activity, to update your ui.
     */
    private void renderContent() {

        // With no story, nothing is drawn, but tallavexSwipe is still cleared.
        if (story != null) {

            Log.d("DevLog", story.toString());
            CnnLog.d("Story content: article_id = "
                    + story.getUniqueId());

            // Story Headline
            mStoryHeadline = story.getHeadline();

            mStoryUrl = story.getUrl();

            String tempByline;

            // Story Author Byline
            tempByline = story.getByline();
            if (tempByline != null) {
                mByline.setText(tempByline);
            }

            // Body paragraphs go in before the headline and indicator are set; both steps read
            // only story, so their order does not change the result.
            placeStoryContentParagraphsIntoContentView();

            mHeadline.setText(mStoryHeadline);

            setupNavigationIndicator();

            // A caption is shown with a bold grey "PHOTO: " prefix parsed from HTML, and the
            // caption and its divider bar are hidden together when there is none.
            String caption = story.getImageCaption();
            if (caption != null) {
                mPhotoCaption.setVisibility(View.VISIBLE);
                findViewById(R.id.bar_below_caption).setVisibility(View.VISIBLE);
                mPhotoCaption.setText(Html
                        .fromHtml("<b><font color = #555555>PHOTO: </font></b>"
                                + caption));
            } else {
                findViewById(R.id.bar_below_caption).setVisibility(View.GONE);
                mPhotoCaption.setVisibility(View.GONE);
            }

            String editorsNote = story.getEditorialNote();
            if (editorsNote != null) {
                mEditorsNote.setVisibility(View.VISIBLE);
                mEditorsNote.setText(editorsNote);
                mEditorsNote.invalidate();
            } else {
                mEditorsNote.setVisibility(View.GONE);
            }

            // Last updated time
            if (story.getLastUpdateTimestamp() != null) {
                CustomDateUtils.setUpdatedText(
                        mUpdated,
                        story.getLastUpdateTimestamp().getTime(),
                        CustomDateUtils.getLongArticleTimestampFormat());
            } else {
                mUpdated.setText("");
            }

            // Highlights appear only when the list is non-empty; the formatted HTML is
            // percent-encoded because WebView.loadData treats its data as URL-encoded, so
            // characters such as '#' or '%' would otherwise break the page.
            if (story.getHighlights() != null
                    && story.getHighlights().size() > 0) {
                // highlights are formatted as HTML and shown in a web view
                String encodedHighlightsString = Uri.encode(story
                        .getFormattedHighlights());
                mHighlights.loadData(encodedHighlightsString, "text/html",
                        "utf-8");
                mHighlights.setVisibility(View.VISIBLE);
                findViewById(R.id.bar_below_highlights).setVisibility(
                        View.VISIBLE);
                Log.i(TAG, "Highlights are " + story.getFormattedHighlights());
            } else {
                mHighlights.setVisibility(View.GONE);
                findViewById(R.id.bar_below_highlights).setVisibility(
                        View.GONE);
            }

            story.populateHeroImage(mt1Image);
        }
        tallavexSwipe = null;
    }

    /**
     * Displays the current story's body paragraphs, with the dateline in front
     * of the first one and an ad before the fourth one.
     */
    protected void placeStoryContentParagraphsIntoContentView() {
        // Splits the spanned body into paragraphs and adds one view per paragraph to mContent, in
        // order. The paragraph counter decides the extras: the first paragraph carries the
        // dateline, and the ad goes in before the fourth paragraph. A body with fewer than four
        // paragraphs therefore gets no ad.
        SpannableStringBuilder spannable;
        Spanned sourceText = story.getSpannedBody();
        // StringTokenizer treats each of '\r' and '\n' as a separator and returns no empty tokens.
        // Example: "A\r\n\r\nB\nC" yields A, B and C, so blank lines never become empty
        // paragraphs.
        String delimeters = "\r\n"; // the body is split into paragraphs at line breaks
        StringTokenizer st = new StringTokenizer(sourceText.toString(),
                delimeters);
        int count = 0;

        while (st.hasMoreTokens()) {
            String nextPara = st.nextToken();
            // The first paragraph carries the dateline, in bold and followed by an em dash, unless
            // the article is a blog or has no dateline, which shows the paragraph alone.
            if (count == 0) {
                String dateline = story.getDateline();
                spannable = null;
                if (dateline != null
                        && !"BLOG"
                                .equals(story.getArticleType())) {

                    spannable = new SpannableStringBuilder();
                    // Only the dateline characters are bolded, from 0 to its length. Example:
                    // "ATLANTA" bolds characters 0 to 7, followed by an unbolded " — " and then
                    // the paragraph.
                    spannable.append(dateline)
                            .append(" \u2014 ")
                            .setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                    0, dateline.length(), 0);

                    spannable.append(nextPara);
                    spannable.append("\n");
                } else {
                    spannable = new SpannableStringBuilder(nextPara)
                            .append("\n");
                }

                if (spannable != null) {
                    TextView textView = (TextView) View.inflate(this.getApplicationContext(),
                            R.layout.story_detail_paragraph, null);
                    textView.setText(spannable);
                    // Only this first paragraph view records its text size as a tag; later
                    // paragraphs just set the size.
                    textView.setTag(Float.valueOf(mTextSizeSp));
                    textView.setTextSize(mTextSizeSp);
                    mContent.addView(textView);
                }
            } else if (count == 3) {
                appendAdToContentView();
                appendParagraphToContentView(count, nextPara);

            } else {
                appendParagraphToContentView(count, nextPara);
            }
            // end token for loop

            count++;
        }

    }

    /**
     * Adds a full-width ad image 100 px high with 20 px margins above and below, and asks the
     * retained AdManager to fill it in the "XX-Large" size for the current adTagKey.
     */
    private void appendAdToContentView() {
        ImageView adImageView = new ImageView(this.getApplicationContext());

        adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        retainedStoryContentState.adManager.fetchAdImage(adTagKey, "XX-Large",
                adImageView, this);
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 100);
        adParams.setMargins(0, 20, 0, 20);
        mContent.addView(adImageView, adParams);
    }

    /**
     * Adds one paragraph view at the preferred text size. A trailing newline is appended to each
     * paragraph except the third one (count 2), which is the one placed directly above the ad.
     */
    private void appendParagraphToContentView(int count, String nextPara) {
        TextView paragraph = (TextView) View.inflate(
                this.getApplicationContext(),
                R.layout.story_detail_paragraph, null);

        String paraText = nextPara;

        if (count != 2) {
            paraText += "\n";
        }
        paragraph.setText(paraText);
        paragraph.setTextSize(mTextSizeSp);

        mContent.addView(paragraph);
    }

    /**
     * Lets the story set up the indicator and headline for video, then binds the tap to whichever
     * story was rendered. Because each render installs a new listener, a tap after a swipe plays
     * the newly shown story.
     */
    protected void setupNavigationIndicator() {
        if (mNavigationIndicator == null) {
            mNavigationIndicator = (TextView) findViewById(R.id.story_content_navigation_indicator);
            // The assert only runs when assertions are enabled; otherwise a missing view fails on
            // the call below.
            assert mNavigationIndicator != null : "This should never happen!";
        }

        story.populateVideoNavigationIndicator(mNavigationIndicator, mHeadline);

        // Captured here so the listener keeps the story of this render even though the story field
        // changes on later swipes.
        final Story shown = story;
        // The click listener reads the story's video URL when tapped, as an iReport learns it from its
        // playlist after the screen renders, and launches VideoPlayerActivity with that URL.
        mNavigationIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final String url = shown.getVideoUrl();
                // When the video URL is not yet known, the tap is only logged, and a later tap can
                // succeed once the URL is set.
                if (url == null) {
                    Log.d("DevLog", "No video,please try again.");
                    return;
                }
                Intent videoplayerIntent = new Intent(
                        StoryContentActivity.this,
                        VideoPlayerActivity.class);
                videoplayerIntent.putExtra("key_video",
                        url);
                StoryContentActivity.this.startActivity(videoplayerIntent);

            }
        });
        mNavigationIndicator.forceLayout();

    }

    @Override
    protected void setupActionButtons() {

        if (feedSpace != null && feedSpace.isShareable()) {
            addActionButton(R.drawable.header_btn_share,
                    R.string.action_btn_share, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Until renderContent has set a headline, pressing the button does
                            // nothing.
                            if (mStoryHeadline != null) {

                                TallavexService.getInstance().startTallavexAnalysis(
                                        "BGO_APP_PAGEVIEW", null,
                                        "Button Click");
                                final AlertDialog.Builder dialog = new AlertDialog.Builder(
                                        StoryContentActivity.this);
                                // The user's own feed space gets the plain option list, and every
                                // other space gets the list that adds a save option; the which
                                // index below maps positions 0 to 4 to email, ShareActivity,
                                // ShareActivity, system chooser and save.
                                int actionOptions = R.array.action_options_with_save_new;
                                if (feedSpace.name().equals(FeedManager.USER)) {
                                    actionOptions = R.array.action_options;
                                }
                                dialog.setTitle(R.string.actions_title);
                                dialog.setItems(actionOptions,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int which) {
                                                switch (which) {

                                                case 0:
                                                    SharingActivity
                                                            .startSharingActivity(
                                                                    StoryContentActivity.this,
                                                                    story,
                                                                    SharingActivity.SHARE_TYPE_EMAIL);
                                                    TallavexService
                                                            .getInstance()
                                                            .startTallavexAnalysis(
                                                                    "Article_Share",
                                                                    story.getHeadline(),
                                                                    "Email");
                                                    break;
                                                // Positions 1 and 2 both open ShareActivity with an
                                                // Item built from the story, and the chosen position
                                                // is passed as "key_share_time" so that activity can
                                                // tell them apart.
                                                case 1:
                                                case 2:
                                                    Item item = new Item();
                                                    item.title = story
                                                            .getHeadline();
                                                    // The story URL is treated as a path on the site
                                                    // prefix, and a null URL yields just the prefix.
                                                    item.url = "http://www.news.example"
                                                            + (story.getUrl() == null 
                                                                    ? "" : story.getUrl());
                                                    item.body = story.getBody();
                                                    item.sPath = story.getThumbnailImageUrl();

                                                    Intent wbIntent = new Intent(
                                                            StoryContentActivity.this,
                                                            ShareActivity.class);
                                                    wbIntent.putExtra(
                                                            "key_share_time",which);
                                                    wbIntent.putExtra(
                                                            "key_item",item);
                                                    StoryContentActivity.this.startActivity(wbIntent);
                                                    break;
                                                
                                                case 3:
                                                    // Builds a plain-text share of the headline and link
                                                    // and lets the system chooser pick the app.
                                                    Intent socialShareIntent = new Intent(
                                                            android.content.Intent.ACTION_SEND);
                                                    socialShareIntent
                                                            .setType("text/plain");

                                                    socialShareIntent
                                                            .putExtra(
                                                                    android.content.Intent.EXTRA_SUBJECT,
                                                                    StoryContentActivity.this
                                                                            .getString(R.string.share_check_this_out));

                                                    socialShareIntent
                                                            .putExtra(
                                                                    android.content.Intent.EXTRA_TEXT,
                                                                    getString(R.string.share_sent_from)
                                                                            + mStoryHeadline
                                                                            + "\n"
                                                                            + "http://www.news.example"
                                                                            + (mStoryUrl == null ? "" : mStoryUrl));
                                                    StoryContentActivity.this
                                                            .startActivity(Intent
                                                                    .createChooser(
                                                                            socialShareIntent,
                                                                            getResources()
                                                                                    .getString(
                                                                                            R.string.share_story)));

                                                    break;
                                                case 4:
                                                    // Saves by appending the story to the first feed of
                                                    // the user's domestic feed space, then confirms with
                                                    // a short toast.
                                                    FeedSpace userSpace = FeedManager
                                                            .getFeedSpace(
                                                                    FeedManager.USER,
                                                                    Region.DOMESTIC);
                                                    CnnNewsFeed userFeed = userSpace
                                                            .feeds()[0];
                                                    userFeed.append(story);
                                                    Toast.makeText(
                                                            StoryContentActivity.this,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.story_saved_msg),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                    break;

                                                }

                                            }
                                        });
                                dialog.show();
                            }
                        }
                    });

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        parseIntent(intent);
        renderContent();
    }

    /**
     * The four animations below slide the whole parent width horizontally over 350 ms with
     * accelerating motion. This one enters from one width to the right (+1.0) to rest (0.0); its
     * mirror, inFromLeft, starts at -1.0, and the two "out" animations move from rest to -1.0 or
     * +1.0.
     */
    public static Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public static Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    public static Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Clicks on the scroll view, highlights view and flipper registered in onCreate arrive here
     * and cause no action.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Listener for swipes; a horizontal swipe moves to the next or previous
     * story.
     * 
     * @see android.view.GestureDetector
     * 
     */
    class StoryViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // A fling can be reported without its start event; with either event missing, no swipe
            // is taken.
            if (e1 == null || e2 == null) {
                return false;
            }

            try {
                // Mostly vertical moves are left to scrolling: a drift of more than 250 px rejects
                // the swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // Example: a finger moving from x=400 to x=250 covers 150 px, which is more than
                // 120; at -900 px/s, whose absolute value is more than 200, this is a
                // right-to-left swipe and moves to the next story.
                boolean swipeRightToLeft = e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;

                boolean swipeLeftToRight = e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;

                Log.d(TAG, "Stories Length" + stories.length);

                if (swipeRightToLeft) {
                    Log.d(TAG, "Left Swipe Detected");
                    // Only moves when a next story exists, so on the last story or with an empty
                    // list this swipe is ignored.
                    if (retainedStoryContentState.storyIndex < stories.length - 1) {
                        // The offset is saved before clearStoryContent empties the view;
                        // Array.setInt on this int array acts as a plain indexed store and throws
                        // for an index outside it.
                        Array.setInt(savedScrollPositions,
                                retainedStoryContentState.storyIndex,
                                storyScrollView.getScrollY());
                        clearStoryContent();
                        retainedStoryContentState.storyIndex++;
                        story = stories[retainedStoryContentState.storyIndex];
                        tallavexSwipe = "Swiped";
                        renderContent();
                        int scrollToY = Array
                                .getInt(savedScrollPositions,
                                        retainedStoryContentState.storyIndex);
                        // Restores the offset saved for the target story, which is 0 if it was
                        // never visited.
                        storyScrollView.scrollTo(0, scrollToY);
                        vf.setInAnimation(inFromRightAnimation());
                        vf.setOutAnimation(outToLeftAnimation());
                        vf.showPrevious();
                        pageIndicator
                                .setSelectedPage(retainedStoryContentState.storyIndex);
                        // Each story change asks the shared AdManager to refresh, so the new
                        // story's ad slot is not left with the previous ad.
                        retainedStoryContentState.adManager.forceAdRefresh();
                    }
                } else if (swipeLeftToRight) {
                    Log.d(TAG, "Right Swipe Detected");

                    // Mirror of the branch above: moves to the previous story only when the index
                    // is above 0, with slide animations in the opposite direction.
                    if (retainedStoryContentState.storyIndex > 0) {

                        Array.setInt(savedScrollPositions,
                                retainedStoryContentState.storyIndex,
                                storyScrollView.getScrollY());
                        clearStoryContent();
                        retainedStoryContentState.storyIndex--;
                        story = stories[retainedStoryContentState.storyIndex];
                        tallavexSwipe = "Swiped";
                        renderContent();
                        int scrollToY = Array
                                .getInt(savedScrollPositions,
                                        retainedStoryContentState.storyIndex);
                        storyScrollView.scrollTo(0, scrollToY);
                        vf.setInAnimation(inFromLeftAnimation());
                        vf.setOutAnimation(outToRightAnimation());
                        vf.showNext();
                        pageIndicator
                                .setSelectedPage(retainedStoryContentState.storyIndex);
                        retainedStoryContentState.adManager.forceAdRefresh();
                    }

                }
            } catch (Exception e) {
                // Any failure while switching stories is logged and swallowed, so the fling still
                // returns true below.
                Log.e(TAG,
                        "Cause of exception in swiping " + e.getCause()
                                + e.getLocalizedMessage() + e.toString(), e);
            }

            // Once both events are present, the fling counts as consumed even when no story
            // changed.
            return true;

        }
    }

}
