/*
 * Models one radio episode as a list news item and carries it through parcels and shared
 * preferences. Text fields start as empty strings, while the URLs, media type, ad key and publish
 * date start as null. Equality and hashing use only the media URL, and a shared comparator puts
 * newer episodes first. The parcel pair and the preferences pair each write and read a fixed set
 * of fields, so a field added to one half must be added to the other in the same order; the two
 * sets differ, and neither carries nowPlaying.
 */
package com.veltaria.android.cnngo.ireport.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdano.ad.url.AdTagKey;
import com.valdano.ad.url.IAdTagKey;
import com.valdano.android.model.IListNewsItem;

import java.util.Comparator;
import java.util.Date;

public class RadioEpisode implements IListNewsItem, Parcelable {

    /**
     * Preferences file name shared by saveEpisodeToPrefs and fetchEpisodeFromPrefs; they use fixed
     * keys in it, so only one episode is stored at a time.
     */
    public static final String KEY = "RadioEpisode";

    /**
     * Orders by publish date descending and breaks ties by title in natural string order. Null
     * arguments, or a first argument with no date or title, raise ClassCastException.
     */
    public static final Comparator<RadioEpisode> DATE_COMPARATOR = new Comparator<RadioEpisode>() {
        @Override
        public int compare(RadioEpisode object1, RadioEpisode object2) {
            if (object1 == null || object2 == null) {
                throw new ClassCastException();
            }

            if (object1.publishDate == null || object1.title == null) {
                throw new ClassCastException();
            }

            // Negating compareTo flips the order: if object1 is newer, compareTo is positive, the
            // result becomes negative, and object1 sorts first.
            int result = object1.publishDate.compareTo(object2.publishDate) * -1;
            if (result == 0) {
                result = object1.title.compareTo(object2.title);
            }
            return result;
        }
    };

    private String title = "";
    private String description = "";
    private String category = "";
    private String duration = "";
    private boolean played = false;
    private boolean nowPlaying = false;
    private int playbackPosition = 0;
    private int playbackDuration = 0;
    private String showUrl;
    private String showTitle;
    private String imageUrl;
    private String mediaUrl;
    private String mediaType;
    private IAdTagKey adTagKey;
    private Date publishDate;
    
    public RadioEpisode() {
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. The ad key is always rebuilt
     * under the radio rollup tag, and nowPlaying, playbackPosition and playbackDuration are not in
     * the parcel, so they come back as false and zero.
     */
    private RadioEpisode(Parcel parcel) {
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.showUrl = parcel.readString();
        this.showTitle = parcel.readString();
        this.imageUrl = parcel.readString();
        this.mediaUrl = parcel.readString();
        this.mediaType = parcel.readString();
        this.duration = parcel.readString();
        this.category = parcel.readString();
        this.adTagKey = new AdTagKey(RadioAdTags.RADIO_ROLLUP_TAG, parcel.readString());
        this.played = parcel.readInt() != 0;
        this.publishDate = new Date(parcel.readLong());
    }

    /**
     * Sets only the media URL; with a null or empty one, isValid returns false.
     */
    public RadioEpisode(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }

    public String getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(String showTitle) {
        this.showTitle = showTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * A null argument is ignored, so the previous duration text is kept.
     */
    public void setDuration(String duration) {
        if (duration!= null)
            this.duration = duration;
    }

    /**
     * Stores the raw millisecond length in playbackDuration and formats it as H:MM:SS, or M:SS
     * under an hour, dropping leftover milliseconds. For 3725000 ms: hours = 1, the remainder
     * 125000 gives min = 2 and sec = 5, producing "1:02:05". For 65000 ms there are no hours, so
     * minutes are not padded and the result is "1:05".
     */
    public void setDuration(int duration) {
        this.playbackDuration = duration;
        int hours = duration / (1000*60*60);
        int min = (duration % (1000*60*60)) / (1000*60);
        int sec = ((duration % (1000*60*60)) % (1000*60)) / 1000;
        StringBuilder durationBuilder = new StringBuilder();
        if (hours > 0) { 
            durationBuilder.append(hours).append(":");
            if (min < 10) durationBuilder.append("0");
        }
        durationBuilder.append(min).append(":");
        if (sec < 10) durationBuilder.append("0");
        durationBuilder.append(sec);
        this.duration = durationBuilder.toString();
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public int getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public int getPlaybackDuration() {
        return playbackDuration;
    }

    public boolean isNowPlaying() {
        return nowPlaying;
    }

    public void setNowPlaying(boolean nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public IAdTagKey getAdTagKey() {
        return adTagKey;
    }

    public void setAdTagKey(IAdTagKey adTagKey) {
        this.adTagKey = adTagKey;
    }

    /**
     * An episode fetched from preferences with no saved media URL fails this check, because that
     * URL defaults to an empty string.
     */
    public boolean isValid() {
        return mediaUrl != null && mediaUrl.length() > 0;
    }
    
    /**
     * Overwrites the single stored episode and writes it synchronously with commit. adTagKey and
     * publishDate are dereferenced, so both must be set; played, mediaType and nowPlaying are not
     * saved.
     */
    public static void saveEpisodeToPrefs(Context context, RadioEpisode episode) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        prefEditor.putString("mediaUrl", episode.mediaUrl);
        prefEditor.putString("imageUrl", episode.imageUrl);
        prefEditor.putString("showUrl", episode.showUrl);
        prefEditor.putString("showTitle", episode.showTitle);
        prefEditor.putString("title", episode.title);
        prefEditor.putString("description", episode.description);
        prefEditor.putString("duration", episode.duration);
        prefEditor.putString("category", episode.category);
        prefEditor.putString("adTagKey", episode.adTagKey.getAdSection());
        prefEditor.putLong("publishDate", episode.publishDate.getTime());
        prefEditor.putInt("playbackPosition", episode.playbackPosition);
        prefEditor.putInt("playbackDuration", episode.playbackDuration);
        prefEditor.commit();
    }
    
    /**
     * Rebuilds the last saved episode with defaults for missing keys: the publish date becomes the
     * epoch, both playback numbers zero, image and show URLs null, and the other text empty. The
     * ad key is always rebuilt under the radio rollup tag, and played stays false.
     */
    public static RadioEpisode fetchEpisodeFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        RadioEpisode episode = new RadioEpisode(prefs.getString("mediaUrl", ""));
        episode.imageUrl = prefs.getString("imageUrl", null);
        episode.showUrl = prefs.getString("showUrl", null);
        episode.showTitle = prefs.getString("showTitle", "");
        episode.title = prefs.getString("title", "");
        episode.description = prefs.getString("description", "");
        episode.duration = prefs.getString("duration", "");
        episode.category = prefs.getString("category", "");
        episode.adTagKey = new AdTagKey(RadioAdTags.RADIO_ROLLUP_TAG, 
                prefs.getString("adTagKey", ""));
        episode.publishDate = new Date(prefs.getLong("publishDate", 0));
        episode.playbackPosition = prefs.getInt("playbackPosition", 0);
        episode.playbackDuration = prefs.getInt("playbackDuration", 0);
        return episode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only mediaUrl, matching equals, which compares nothing else.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mediaUrl == null) ? 0 : mediaUrl.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RadioEpisode other = (RadioEpisode) obj;
        // Episodes match when their media URLs are equal or both null, whatever their titles or
        // progress, so list lookups and removals by an episode hit any episode with the same URL.
        if (mediaUrl == null) {
            if (other.mediaUrl != null)
                return false;
        } else if (!mediaUrl.equals(other.mediaUrl))
            return false;
        return true;
    }

    /** {@inheritDoc} */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(showUrl);
        dest.writeString(showTitle);
        dest.writeString(imageUrl);
        dest.writeString(mediaUrl);
        dest.writeString(mediaType);
        dest.writeString(duration);
        dest.writeString(category);
        // A missing ad key is written as an empty section, keeping the reader's field order
        // aligned.
        dest.writeString(adTagKey != null ? adTagKey.getAdSection() : "");
        dest.writeInt(played ? 1 : 0);
        // publishDate must be set here; it travels as epoch milliseconds and is rebuilt into a
        // Date on read.
        dest.writeLong(publishDate.getTime());
    }

    public static final Parcelable.Creator<RadioEpisode> CREATOR =
            new Parcelable.Creator<RadioEpisode>() {

                public RadioEpisode createFromParcel(Parcel source) {
                    return new RadioEpisode(source);
                }

                public RadioEpisode[] newArray(int size) {
                    return new RadioEpisode[size];
                }
            };

}
