package com.veltaria.android.cnngo.ireport.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.ireport.service.CnnIReportPlaylistItemParser;
import com.lanvenix.http.HttpGetTask;

import java.util.ArrayList;

/**
 * An iReport story. Whether it carries an image or a video is found out lazily, by fetching its
 * playlist item XML.
 */
public class CnnIReport extends Story {
    public static final String ARTICLE_TYPE = "IREPORT";

    private static final String LOG_TAG = "iReport";
    private static final String BASE_URL = "http://ireport.cnn.com/.element/media/";

    /* Instance Members */
    protected String topicId;
    protected String topicTitle;
    protected String locationCity;
    protected String locationState;
    protected String locationZip;
    protected String locationCountry;
    protected String authorUrl;
    protected ArrayList<String> categoryTags;
    protected CnnIReportPlaylistItem playlistItem;

    /** Indicates whether there was an attempt to load the playlist item for it. */
    boolean attemptedToLoadPlayListItem = false;

    /**
     * <p>
     * Default constructor.
     * </p>
     */
    public CnnIReport() {
        super();

        // The type is always IREPORT. The tag list starts empty, but setCategoryTags can replace
        // it with null.
        this.type = NewsItemType.IREPORT;
        this.categoryTags = new ArrayList<String>();
    }

    /* *************************************** */
    /* ************ INSTANCE MEMBERS ********* */
    /* *************************************** */

    /**
     * <p>
     * Gets the byline for the iReport, prefixed with "Submitted by: ".
     * </p>
     * 
     * @return The prefixed byline, null if no byline has been assigned.
     */
    @Override
    public String getByline() {
        // Returns null rather than a bare prefix when no byline has been set.
        String byline = null;

        if (this.byline != null) {
            byline = "Submitted by: " + this.byline;
        }

        return byline;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getTopicId() {
        return this.topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicTitle() {
        return this.topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getLocationCity() {
        return this.locationCity;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public String getLocationState() {
        return this.locationState;
    }

    public void setLocationState(String locationState) {
        this.locationState = locationState;
    }

    public String getLocationZip() {
        return this.locationZip;
    }

    public void setLocationZip(String locationZip) {
        this.locationZip = locationZip;
    }

    public String getLocationCountry() {
        return this.locationCountry;
    }

    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    public ArrayList<String> getCategoryTags() {
        return this.categoryTags;
    }

    public void setCategoryTags(ArrayList<String> categoryTags) {
        this.categoryTags = categoryTags;
    }

    @Override
    public String getArticleType() {
        return ARTICLE_TYPE;
    }

    /**
     * If the iReport is a video, then return the URL of that video, otherwise return null.
     */
    @Override
    public String getVideoUrl() {
        // Non-null only once a playlist item has loaded and its media type is VIDEO. Even then the
        // web2 URL itself may be null.
        return (this.playlistItem != null)
            && (this.playlistItem.getMediaType() == CnnIReportMediaType.VIDEO) ? this.playlistItem
            .getWeb2FileUrlString() : null;
    }

    /**
     * <p>
     * Get the URL that returns the iReport playlist item.
     * </p>
     * 
     * @return The URL that returns the iReport playlist item.
     */
    private String playlistItemUrl() {
        // For example, uniqueId "123" gives BASE_URL + "123/0.xml".
        return BASE_URL + this.getUniqueId() + "/0.xml";
    }

    /**
     * <p>
     * Checks for iReport media and populates the navigator indicator accordingly.
     * </p>
     * 
     * @param navigatorIndicator
     *            The view on which the navigate indicator is displayed
     * @param headline
     *            The view on which the headline is displayed.
     */
    @Override
    public void populateVideoNavigationIndicator(TextView navigatorIndicator, TextView headline) {
        if (this.playlistItem == null) {
            // Remove whatever went before, then fetch play list item if it hasn't already been
            // attempted to be retrieved. If having been attempted to be retrieved before then
            // remove the navigation indicator. It did not exist.
            this.eraseIndicator(navigatorIndicator, headline);
            if (!this.attemptedToLoadPlayListItem) {
                // The flag is set before the task starts, so repeated binds during a fetch do not
                // start a second request. A failed fetch is never retried for this instance.
                this.attemptedToLoadPlayListItem = true;
                FetchPlayListItemTask fetchPlayListItemTask = new FetchPlayListItemTask(
                    CnngoApplication.getInstance(), this.playlistItemUrl(),
                    CnnIReportPlaylistItemParser.instance, navigatorIndicator, headline);
                fetchPlayListItemTask.execute();
            } else {
                this.eraseIndicator(navigatorIndicator, headline);
            }
        } else if (this.getVideoUrl() != null) {
            // Note, if this is an image, then the video url will be null.
            this.indicateVideoExists(navigatorIndicator, headline);
        } else {
            // This is an image so don't show the video media navigation indicator.
            this.eraseIndicator(navigatorIndicator, headline);
        }
    }

    /**
     * The task that fetches the play list items for this iReport.
     */
    class FetchPlayListItemTask extends HttpGetTask<Void, CnnIReportPlaylistItem> {

        // The view on which the navigation indicator is shown.
        private TextView navigatorIndicator;

        // The view on which the headline is show.
        private TextView headline;

        /**
         * <p>
         * The HttpGetTask subclass for fetching the iReport play list item
         * </p>
         * 
         * @param context
         *            The context in which to execute the task.
         * @param url
         *            The url to use for fetching data from the network.
         * @param playlistItemParser
         *            A parser to parse the play list item.
         * @param navigatorIndicator
         *            The view on which the navigation indicator is displayed
         * @param headline
         *            The view on which the headline is displayed.
         */
        public FetchPlayListItemTask(Context context, String url,
            CnnIReportPlaylistItemParser playlistItemParser, TextView navigatorIndicator,
            TextView headline) {
            super(context, url, playlistItemParser);

            this.navigatorIndicator = navigatorIndicator;
            this.headline = headline;
        }

        @Override
        /**
         * <p>
         * Handle the fetched play list item.
         * </p>
         * 
         * <p>
         * If a play list item was returned, store it and show the video
         * indicator when it is a video; otherwise erase the indicator.
         * </p>
         * 
         * @param fetchedPlaylistItem
         *            The fetched play list item, or null on failure.
         */
        protected void onPostExecute(CnnIReportPlaylistItem fetchedPlaylistItem) {
            super.onPostExecute(fetchedPlaylistItem);

            Log.e(LOG_TAG, "FetchWeatherTask.onPostExecute()");
            String fetchingUrl = this.getUrl();
            if (fetchedPlaylistItem != null) {
                Log.d(LOG_TAG, "Play list item received to retrieve URL for iReport: "
                    + fetchingUrl);
                // Storing the item lets later calls to getVideoUrl and getHeroImageUrl answer
                // without a network fetch.
                CnnIReport.this.playlistItem = fetchedPlaylistItem;
                if (CnnIReport.this.getVideoUrl() != null) {
                    CnnIReport.this.indicateVideoExists(this.navigatorIndicator, this.headline);
                } else {
                    CnnIReport.this.eraseIndicator(this.navigatorIndicator, this.headline);
                }
            } else {
                Log.d(LOG_TAG, "Failed to retrieve URL for iReport: " + fetchingUrl);
                CnnIReport.this.eraseIndicator(this.navigatorIndicator, this.headline);
            }
        }
    }

    /* *************************************** */
    /* *************** OVERRIDES ************* */
    /* *************************************** */

    public String getAuthorUrl() {
        return this.authorUrl;
    }

    @Override
    public Spanned getSpannedBody() {
        return Html.fromHtml(this.getBody());
    }

    @Override
    public String getHeroImageUrl() {
        // A video gives its large still image. An image prefers the low-bitrate URL over the
        // high-bitrate one. With no item, no media type, or no URLs, the superclass hero image is
        // used.
        if (this.playlistItem != null) {
            if ((this.playlistItem.getMediaType() == CnnIReportMediaType.VIDEO)
                && (this.playlistItem.getVideoLargeImageUrlString() != null)) {
                return this.playlistItem.getVideoLargeImageUrlString();
            } else if (this.playlistItem.getMediaType() == CnnIReportMediaType.IMAGE) {
                if (this.playlistItem.getLowBitrateFileUrlString() != null) {
                    return this.playlistItem.getLowBitrateFileUrlString();
                } else if (this.playlistItem.getHighBitrateFileUrlString() != null) {
                    return this.playlistItem.getHighBitrateFileUrlString();
                }
            }
        }
        return super.getHeroImageUrl();
    }

    /* *************************************** */
    /* ************* VALUE SEMANTICS ********* */
    /* *************************************** */

    public void copy(CnnIReport src) {
        // playlistItem and the fetch flag are not copied, so a copy fetches its own playlist item.
        // The categoryTags list is shared by reference, not duplicated.
        super.copy(src);

        this.authorUrl = src.authorUrl;
        this.topicId = src.topicId;
        this.topicTitle = src.topicTitle;
        this.locationCity = src.locationCity;
        this.locationState = src.locationState;
        this.locationZip = src.locationZip;
        this.locationCountry = src.locationCountry;
        this.categoryTags = src.categoryTags;
    }
}
