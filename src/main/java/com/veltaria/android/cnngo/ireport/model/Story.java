/*
 * Holds one news article's text, metadata and image and video URLs, and moves it between feed
 * JSON, UI views, the image cache and Android parcels. parseJson fills fields from an article
 * object using the converter's date format and image base URL, and jsonObject writes the same key
 * layout back, stripping that base URL again. Bitmaps load asynchronously through inner
 * HttpBitmapLoadTask subclasses and are kept in soft references, which dehydrate drops. A parcel
 * carries a fixed subset of string fields, and equals and hashCode depend on uniqueId alone.
 */
package com.veltaria.android.cnngo.ireport.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.service.CnnLog;
import com.veltaria.android.cnngo.ireport.service.INewsConverter;
import com.veltaria.android.cnngo.ireport.ui.BaseActivity;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.Cache;
import com.lanvenix.http.HttpBitmapLoadTask;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is uniqueId alone, so two stories with different text but the same id compare equal and
 * hash alike.
 */
public class Story implements IListNewsItem, Parcelable {
    private final String TAG = "CNNStory";

    protected String url;
    protected String category;
    protected String headline;
    protected String body;
    /**
     * Set to an empty list by the public constructor but left null by the Parcel constructor;
     * parseJson replaces it only when the JSON has a snapshots key.
     */
    protected List<String> highlights;
    protected String byline;
    protected String dateline;
    protected Date lastUpdateTimestamp;
    protected Date createTimestamp;
    protected String site;
    protected String articleType;
    protected String uniqueId;
    protected String heroImageUrl;
    /**
     * A soft reference lets the garbage collector reclaim the bitmap under memory pressure;
     * populateHeroImage then finds get() returning null and loads the image again.
     */
    protected SoftReference<Bitmap> heroImage;
    protected String thumbnailImageUrl;
    protected SoftReference<Bitmap> thumbnailImage;
    protected String editorialNote;
    protected String imageCaption;
    protected String videoUrl;
    protected String videoImageUrl;
    protected String videoDuration;
    /**
     * Set by parseJson; it supplies the _type value in jsonObject and the detail activity returned
     * by activityClass.
     */
    protected NewsItemType type;

    public Story() {
        super();
        highlights = new ArrayList<String>();
    }

    /**
     * Each highlight is HTML-escaped and wrapped in li, with br between items but not after the
     * last; for ["A", "B&C"] the items read <li>A</li><br><li>B&amp;C</li> inside the ul and font
     * wrapper, and an empty list yields the wrapper alone.
     */
    public String getFormattedHighlights(){
        List<String> highlights = getHighlights();
        StringBuilder appendedHighlights = new StringBuilder();
        appendedHighlights.append("<ul style=\"padding-left:10px\"><font color=#ffffff size=2>");
        int count = highlights.size();
        for(int j = 0; j < count; j++){
            String highlight = highlights.get(j);
            if(j == count -1) {
                appendedHighlights.append("<li>" + TextUtils.htmlEncode(highlight) + "</li>");
            }else{
                appendedHighlights.append("<li>" + TextUtils.htmlEncode(highlight) + "</li><br>");
            }
        }
        appendedHighlights.append("</font></ul>");
        return appendedHighlights.toString();
    }
    
    // special constructor for supporting Parcelable interface; be sure this 
    // stays in sync with writeToParcel
    private Story(Parcel source) {
        super();
        
        // Reads exactly the ten strings that writeToParcel writes, in the same order; timestamps,
        // highlights, thumbnail URL, type and the other fields stay at their defaults.
        url = source.readString();
        category = source.readString();
        headline = source.readString();
        body = source.readString();
        byline = source.readString();
        dateline = source.readString();
        uniqueId = source.readString();
        heroImageUrl = source.readString();
        videoUrl = source.readString();
        videoImageUrl = source.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBody() {
        return body;
    }

    /**
     * Each single newline becomes a blank line, so paragraphs that parseJson joined with one
     * newline render with a gap; body must be non-null or replaceAll throws NullPointerException.
     */
    public Spanned getSpannedBody(){
        return new SpannedString(getBody().replaceAll("\n", "\n\n"));
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<String> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<String> highlights) {
        this.highlights = highlights;
    }

    public String getByline() {
        return byline;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }
    
    public Date getCreateTimestamp() {
        return createTimestamp;
    }
    
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getArticleType() {
        return articleType;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public void setHeroImageUrl(String aUrlString) {
        heroImageUrl = aUrlString;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public void setThumbnailImageUrl(String aUrlString) {
        thumbnailImageUrl = aUrlString;
    }

    /**
     * A bitmap still held by the soft reference is shown at once and no task starts; otherwise an
     * async load begins with ic_loading as the waiting drawable and default_story_photo on error.
     */
    public void populateHeroImage(ImageView imageView) {
        if (heroImage != null) {
            Bitmap image = heroImage.get();
            
            if (image != null) {
                imageView.setImageBitmap(image);
                return;
            }
        }

        String url = getHeroImageUrl();
        
        new HeroImageBitmapLoaderTask(url, imageView, R.drawable.ic_loading, R.drawable.default_story_photo).execute();
    }
    
    /**
     * Non-static so onPostExecute can store the loaded bitmap in the enclosing story's heroImage;
     * super.onPostExecute runs first, and a null result keeps any previous reference and logs the
     * story's url field.
     */
    class HeroImageBitmapLoaderTask extends HttpBitmapLoadTask {
        public HeroImageBitmapLoaderTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId) {
            super(url, view, waitingDrawableId, errorDrawableId);
        }
        
        @Override
        protected void onPostExecute(Bitmap p) {
            super.onPostExecute(p);
            if (p != null) {
                heroImage = new SoftReference<Bitmap>(p);
            } else {
                Log.w(TAG, "NULL image returned for URL: " + Story.this.url);
            }
        }
    }

    /**
     * Same flow as populateHeroImage, but for thumbnailImageUrl and the thumbnailImage reference.
     */
    public void populateThumbnailImage(ImageView imageView) {
        if (thumbnailImage != null) {
            Bitmap image = thumbnailImage.get();
            
            if (image != null) {
                imageView.setImageBitmap(image);
                return;
            }
        }

        String url = getThumbnailImageUrl();
        
        new ThumbnailImageBitmapLoaderTask(url, imageView, R.drawable.ic_loading, R.drawable.default_story_photo).execute();
    }
    
    /**
     * Caches a non-null result in the enclosing story's thumbnailImage after super.onPostExecute;
     * a null result only logs a warning.
     */
    class ThumbnailImageBitmapLoaderTask extends HttpBitmapLoadTask {
        public ThumbnailImageBitmapLoaderTask(String url, ImageView view, int waitingDrawableId, int errorDrawableId) {
            super(url, view, waitingDrawableId, errorDrawableId);
        }
        
        @Override
        protected void onPostExecute(Bitmap p) {
            super.onPostExecute(p);
            if (p != null) {
                thumbnailImage = new SoftReference<Bitmap>(p);
            } else {
                Log.w(TAG, "NULL image returned for URL: " + Story.this.url);
            }
        }
    }

    public String getEditorialNote() {
        return editorialNote;
    }

    public void setEditorialNote(String editorialNote) {
        this.editorialNote = editorialNote;
    }

    public String getImageCaption() {
        return imageCaption;
    }

    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoImageUrl() {
        return videoImageUrl;
    }

    public void setVideoImageUrl(String videoImageUrl) {
        this.videoImageUrl = videoImageUrl;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Clearing both references makes the next populate call start a fresh load instead of reusing
     * a bitmap.
     */
    public void dehydrate(boolean implantReloadManager) {
        if (heroImage != null) {
            heroImage = null;
        }
        
        if (thumbnailImage != null) {
            thumbnailImage = null;
        }
    }
    
    /**
     * Callback pair reporting, for a story and image URL, whether the image loaded or failed with
     * a library Error.
     */
    public interface IStoryDelegate {
        public void loadedImageForStory(Story story, String url);
        public void failedToLoadImageForStory(Story story, String url, com.lanvenix.http.Error error);
    }

    /**
     * Keys that are absent leave the current field values in place, so calling this on an existing
     * story merges new data into it. A present key holding the wrong JSON type throws
     * JSONException. The type key is read before url so that a VIDEO article's url can also become
     * its video URL.
     */
    public void parseJson(JSONObject articleJson, NewsItemType type, INewsConverter converter) throws JSONException {
        this.type = type;
        
        if (articleJson.has("bodyContent")) {
            JSONArray bodyParts = articleJson.getJSONArray("bodyContent");
            StringBuilder stringBldr = new StringBuilder();
            // A newline follows each non-empty part except the last; for ["a", "", "b"] the body
            // becomes "a\nb", because the empty part adds neither text nor a newline.
            for (int i = 0; i < bodyParts.length(); i++) {
                String part = bodyParts.getString(i);
                stringBldr.append(part);
                if ((part.length() > 0) && (i < (bodyParts.length() -1))) {
                    stringBldr.append("\n");
                }
            }
            setBody(stringBldr.toString());
        }
        
        if (articleJson.has("type")) {
            setArticleType(articleJson.getString("type"));
        }
        
        // The date text is parsed with the converter's format; unparseable text is logged and the
        // timestamp set to null instead of failing the whole parse.
        if (articleJson.has("lastUpdated")) {
            try {
                setLastUpdateTimestamp(converter.getDateFormat().parse(articleJson.getString("lastUpdated")));
            } catch (ParseException pe) {
                CnnLog.e("parse exception on update time - " + articleJson.getString("lastUpdated"));
                setLastUpdateTimestamp(null);
            }
        }
        
        if (articleJson.has("published")) {
            try {
                setCreateTimestamp(converter.getDateFormat().parse(articleJson.getString("published")));
            } catch (ParseException pe) {
                CnnLog.e("parse exception on create time - " + articleJson.getString("published"));
                setCreateTimestamp(null);
            }
        }
        
        if (articleJson.has("headline")) {
            setHeadline(articleJson.getString("headline"));
        }
        
        if (articleJson.has("url")) {
            setUrl(articleJson.getString("url"));
            // Depends on articleType having been set just above from the same object.
            if ("VIDEO".equals(getArticleType())) {
                setVideoUrl(getUrl());
            }
        }
        
        if (articleJson.has("metaData")) {
            JSONObject metaData = articleJson.getJSONObject("metaData");

            if (metaData.has("editorialSource")) {
                this.setSite(metaData.getString("editorialSource"));
            }
            
            if (metaData.has("author")) {
                this.setByline(metaData.getString("author"));
            }
            
            if (metaData.has("dateline")) {
                this.setDateline(metaData.getString("dateline"));
            }
            
            if (metaData.has("editorialNote")) {
                setEditorialNote(metaData.getString("editorialNote"));
            }
            
            if (metaData.has("imageCaption")) {
                setImageCaption(metaData.getString("imageCaption"));
            }

            if (metaData.has("length")) {
                setVideoDuration(metaData.getString("length"));
            }

            // Interactive elements are read only when interactiveType is video; the last video
            // element seen sets videoUrl, and an image element's URL without an http or https
            // scheme gets the base URL prefixed, so base B and path p become B followed by p.
            if (metaData.has("interactiveType") && metaData.getString("interactiveType").equalsIgnoreCase("video")) {
                if (articleJson.has("interactive")) {
                    JSONObject interactive = articleJson.getJSONObject("interactive");
                    if (interactive.has("elements")) {
                        JSONArray interactiveElements = interactive.getJSONArray("elements");
                        for (int i=0; i<interactiveElements.length(); ++i) {
                            JSONObject elem = interactiveElements.getJSONObject(i);
                            if (elem.has("type")) {
                                if (elem.getString("type").equalsIgnoreCase("video") && elem.has("url")) {
                                    setVideoUrl(elem.getString("url"));
                                }
                                if (elem.getString("type").equalsIgnoreCase("image") && elem.has("url")) {
                                    String imageUrl = elem.getString("url");
                                    setVideoImageUrl(imageUrl.startsWith("http://") || imageUrl.startsWith("https://") ? imageUrl : converter.getImageBaseUrl() + imageUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
     
        // optJSONObject returns null when images is missing or not an object, so the image block
        // is skipped; small feeds the thumbnail, thirdscrn the hero image, each prefixed with the
        // base URL unless already absolute.
        JSONObject images = articleJson.optJSONObject("images");
        if (images != null) {
            if (images.has("small")) {
                if (!images.getString("small").startsWith("http://") && !images.getString("small").startsWith("https://")) {
                    setThumbnailImageUrl(converter.getImageBaseUrl() + images.getString("small"));
                } else {
                    setThumbnailImageUrl(images.getString("small"));
                }
            }
            if (images.has("thirdscrn")) {
                if (!images.getString("thirdscrn").startsWith("http://") && !images.getString("thirdscrn").startsWith("https://")) {
                    setHeroImageUrl(converter.getImageBaseUrl() + images.getString("thirdscrn"));
                } else {
                    setHeroImageUrl(images.getString("thirdscrn"));
                }
            }
        }

        // A present snapshots array always replaces highlights with a new list, even when empty,
        // so an empty array clears earlier highlights.
        if (articleJson.has("snapshots")) {
            JSONArray highlightsJson = articleJson.getJSONArray("snapshots");
            ArrayList<String> newHighlights = new ArrayList<String>();
            if (highlightsJson.length() > 0) {
                for (int i=0; i<highlightsJson.length(); ++i) {
                    newHighlights.add(highlightsJson.getString(i));
                }
            }
           
            highlights = newHighlights;
        }
    }
    
    /**
     * Writes non-null fields under the key layout parseJson reads. Image URLs that start with the
     * converter's base URL are stored relative, and parseJson prefixes the base again on read. For
     * example, base B and thumbnail B plus /a.jpg give small as /a.jpg. The images object is
     * always present, even when empty.
     */
    public JSONObject jsonObject(INewsConverter converter) throws JSONException {
        JSONObject result = new JSONObject();

        if (type != null) {
            result.put("_type", type.jsonValue);
        }
        
        if (uniqueId != null) {
            result.put("articleId", uniqueId);
        }
        
        if (body != null) {
            // Splitting on newline turns "a\nb" into two parts; String.split drops trailing empty
            // strings, and parts that parseJson skipped as empty are not recreated.
            String[] paragraphs = getBody().split("\\n");
            if (paragraphs != null) {
                JSONArray bodyParts = new JSONArray();
                for (int i=0; i<paragraphs.length; ++i) {
                    bodyParts.put(paragraphs[i]);
                }
                result.put("bodyContent", bodyParts);
            }
        }
        
        if (articleType != null) {
            result.put("type", articleType);
        }
        
        if (lastUpdateTimestamp != null) {
            result.put("lastUpdated", converter.getDateFormat().format(lastUpdateTimestamp));
        }
        
        if (createTimestamp != null) {
            result.put("published", converter.getDateFormat().format(createTimestamp));
        }
        
        if (headline != null) {
            result.put("headline", headline);
        }
        
        if (url != null) {
            result.put("url", url);
        }
        
        // metaData is written when at least one of these five text fields is set; interactiveType
        // is added inside this block when videoUrl is set, and parseJson checks that value before
        // reading interactive elements.
        if (site != null || byline != null || dateline != null || editorialNote != null || imageCaption != null) {
            JSONObject meta = new JSONObject();
            result.put("metaData", meta);
            
            if (site != null) {
                meta.put("editorialSource", site);
            }
            if (byline != null) {
                meta.put("author", byline);
            }
            if (dateline != null) {
                meta.put("dateline", dateline);
            }
            if (editorialNote != null) {
                meta.put("editorialNote", editorialNote);
            }
            if (imageCaption != null) {
                meta.put("imageCaption", imageCaption);
            }
            
            if (videoUrl != null) {
                meta.put("interactiveType", "video");
            }
        }
        
        JSONObject images = new JSONObject();
        result.put("images", images);
     
        String imageBaseUrl = converter.getImageBaseUrl();
        if (thumbnailImageUrl != null) {
            images.put("small", thumbnailImageUrl.startsWith(imageBaseUrl) ? thumbnailImageUrl.substring(imageBaseUrl.length()) : thumbnailImageUrl);
        }
        if (heroImageUrl != null) {
            images.put("thirdscrn", heroImageUrl.startsWith(imageBaseUrl) ? heroImageUrl.substring(imageBaseUrl.length()) : heroImageUrl);
        }
        
        if (highlights != null && highlights.size() > 0) {
            JSONArray highlightsJson = new JSONArray();
            result.put("snapshots", highlightsJson);
           
            for (int i=0; i<highlights.size(); ++i) {
                highlightsJson.put(highlights.get(i));
            }
        }
        
        // The video element goes at index 0 and the optional image at index 1, matching the
        // element types parseJson scans for.
        if (videoUrl != null) {
            JSONObject interactive = new JSONObject();
            JSONArray elements = new JSONArray();
            
            JSONObject elem = new JSONObject();
            elem.put("type", "video");
            elem.put("url", videoUrl);
            elements.put(0, elem);
            
            if (videoImageUrl != null) {
                elem = new JSONObject();
                elem.put("type", "image");
                elem.put("url", videoImageUrl.startsWith(imageBaseUrl) ? videoImageUrl.substring(imageBaseUrl.length()) : videoImageUrl);
                elements.put(1, elem);
            }
            
            interactive.put("elements", elements);
            result.put("interactive", interactive);
        }
        
        return result;
    }

    /**
     * type must already be set, usually by parseJson, or this throws NullPointerException.
     */
    public Class<? extends BaseActivity> activityClass() {
        return type.detailActivityClass;
    }

    /**
     * Shallow copy: highlights ends up as the same list object in both stories, and fields not
     * assigned here, such as type and videoDuration, keep their values. An image URL is replaced
     * only when the text differs, and the cached bitmap is then dropped so the old image is not
     * shown for the new URL. Equal strings in distinct objects fail the first test but pass
     * equals, so the bitmap survives.
     */
    public void copy(Story src) {
        this.url = src.url;
        this.category = src.category;
        this.headline = src.headline;
        this.body = src.body;
        this.highlights = src.highlights;
        this.byline = src.byline;
        this.dateline = src.dateline;
        this.lastUpdateTimestamp = src.lastUpdateTimestamp;
        this.createTimestamp = src.createTimestamp;
        this.site = src.site;
        this.articleType = src.articleType;
        this.uniqueId = src.uniqueId;
        this.editorialNote = src.editorialNote;
        this.imageCaption = src.imageCaption;
        
        if ((this.heroImageUrl != src.heroImageUrl) && ((this.heroImageUrl == null) || (!this.heroImageUrl.equals(src.heroImageUrl)))) {
            this.heroImageUrl = src.heroImageUrl;
            this.heroImage = null;
        }

        if ((this.thumbnailImageUrl != src.thumbnailImageUrl) && ((this.thumbnailImageUrl == null) || (!this.thumbnailImageUrl.equals(src.thumbnailImageUrl)))) {
            this.thumbnailImageUrl = src.thumbnailImageUrl;
            this.thumbnailImage = null;
        }
     
        if ((this.videoUrl != src.videoUrl) && ((this.videoUrl == null) || (!this.videoUrl.equals(src.videoUrl)))) {
            this.videoUrl = src.videoUrl;
        }
        
        if ((this.videoImageUrl != src.videoImageUrl) && ((this.videoImageUrl == null) || (!this.videoImageUrl.equals(src.videoImageUrl)))) {
            this.videoImageUrl = src.videoImageUrl;
        }
    }
    
    // pin this story's images in the cache under a story-specific key
    public void pinImages() {
        // The cache is opened for each call and closed in finally even if pinUrl throws; both URLs
        // share the key story plus uniqueId, so unpinImages can release them together.
        Cache cache = null;

        try {
            cache = new Cache(CnngoApplication.getInstance());
            if (heroImageUrl != null) {
                cache.pinUrl(heroImageUrl, "story:" + uniqueId);
            }
            if (thumbnailImageUrl != null) {
                cache.pinUrl(thumbnailImageUrl, "story:" + uniqueId);
            }
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }

    /**
     * Releases every URL pinned under this story's key in one call, opening and closing its own
     * cache.
     */
    void unpinImages() {
        Cache cache = null;

        try {
            cache = new Cache(CnngoApplication.getInstance());
            cache.unpinAllUrls("story:" + uniqueId);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }

    /**
     * Null-safe equality: the same reference, including both null, gives true; a null first
     * argument with a non-null second gives false; otherwise a.equals(b) decides.
     */
    protected static boolean objectsEqual(Object a, Object b) {
        return a == b ? true : a == null ? false : a.equals(b);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor's reads; writeString accepts null, and the
        // constructor reads null back.
        dest.writeString(url);
        dest.writeString(category);
        dest.writeString(headline);
        dest.writeString(body);
        dest.writeString(byline);
        dest.writeString(dateline);
        dest.writeString(uniqueId);
        dest.writeString(heroImageUrl);
        dest.writeString(videoUrl);
        dest.writeString(videoImageUrl);
    }
    
    /**
     * Android uses this static creator to rebuild stories and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Story> CREATOR
    = new Parcelable.Creator<Story>()
    {
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    /**
     * A plain story reports that it is not live video.
     */
    public boolean isLiveVideo() {
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on uniqueId, matching equals; a null id yields 31, and any other id yields
        // 31 plus its string hash.
        result = prime * result + ((uniqueId == null) ? 0 : uniqueId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the full body and both soft reference objects, so the result can be long.
        return "Story [TAG=" + TAG + ", articleType=" + articleType
                + ", body=" + body + ", byline=" + byline + ", category="
                + category + ", createTimestamp=" + createTimestamp
                + ", dateline=" + dateline + ", editorialNote="
                + editorialNote + ", headline=" + headline + ", heroImage="
                + heroImage + ", heroImageUrl=" + heroImageUrl
                + ", highlights=" + highlights + ", imageCaption="
                + imageCaption + ", lastUpdateTimestamp=" + lastUpdateTimestamp
                + ", site=" + site + ", thumbnailImage=" + thumbnailImage
                + ", thumbnailImageUrl=" + thumbnailImageUrl + ", type=" + type
                + ", uniqueId=" + uniqueId + ", url=" + url + ", videoDuration="
                + videoDuration + ", videoImageUrl=" + videoImageUrl
                + ", videoUrl=" + videoUrl + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a plain Story, even with
        // the same uniqueId.
        if (getClass() != obj.getClass())
            return false;
        Story other = (Story) obj;
        // Two stories whose ids are both null count as equal.
        if (uniqueId == null) {
            if (other.uniqueId != null)
                return false;
        } else if (!uniqueId.equals(other.uniqueId))
            return false;
        return true;
    }

    /**
     * A non-null videoUrl shows the VIDEO marker; otherwise the marker is blanked, so recycled
     * views are reset either way.
     */
    public void populateVideoNavigationIndicator(TextView navigatorIndicator, TextView headline) {
        if(getVideoUrl() != null){
            indicateVideoExists(navigatorIndicator, headline);
        }else{
            eraseIndicator(navigatorIndicator, headline);
        }
    }

    /**
     * Headline weight stays 0.25 in both cases; only the indicator's weight changes, 1.0 here
     * against 0.75 when the marker is shown.
     */
    protected void eraseIndicator(TextView indicator, TextView headline){
        indicator.setText("");
        indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f));
        headline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.25));
    }

    protected void indicateVideoExists(TextView indicator, TextView headline){
        indicator.setText("VIDEO>");
        indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.75f));
        headline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.25));
    }
}
