package com.veltaria.android.cnngo.ireport.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltaria.android.cnngo.ireport.service.INewsConverter;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class represents a breaking news Story, a sub-type of the Story class.</p>
 * 
 */
public class BreakingNewsStory extends Story {
	public static final String ARTICLE_TYPE = "BreakingNews";

	/** @see android.os.Parcelable */
	public static final Parcelable.Creator<BreakingNewsStory> CREATOR = new Parcelable.Creator<BreakingNewsStory>() {

		public BreakingNewsStory createFromParcel(Parcel source) {
			return new BreakingNewsStory(source);
		}

		public BreakingNewsStory[] newArray(int size) {
			return new BreakingNewsStory[size];
		}
	};

	private static final String CLICK_URL_START = "http://";
	private static final String LOG_TAG = "BreakingNewsStory";

	protected NewsItemType type;
	private String createAt;
	private String fromUser;
	private String idString;
	private String text;
	private String sourceAnchorUrl;
	private String fromUserIdString;
	private String toUserIdString;
	private String profileImageUrl;
	private String geo;
	private String isoLanguageCode;
	private String resultType;
	private String thumbnailImageUrl;
	private SoftReference<Bitmap> thumbnailImage;
	private String clickUrl;
	/**
	 * The pattern matches timestamps such as "Wed Aug 27 13:08:45 +0000 2008". Locale.US makes day
	 * and month names parse as English whatever the device locale is.
	 */
	private final SimpleDateFormat createAtDateFormat = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	private Date lastUpdateTimestamp;

	private static int testCount = 0;

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	public BreakingNewsStory() {
		super();
	}

	/**
	 * <p>
	 * Used internally by Androids creator that reconstitutes a story
	 * </p>
	 * 
	 * @param source
	 *            The parcel passed in from the Android framework.
	 */
	private BreakingNewsStory(Parcel source) {
		this();
	}

	/**
	 * Return the click URL extracted from the story text.
	 * 
	 * @return the click URL, or null if none was found.
	 */
	public String getClickUrl() {
		return clickUrl;
	}

	/* *************************************** */
	/* ************* JSON INPUT ************** */
	/* *************************************** */

	/**
	 * @see com.veltaria.android.cnngo.ireport.model.Story#parseJson(org.json.JSONObject,
	 *      com.veltaria.android.cnngo.ireport.model.NewsItemType,
	 *      com.veltaria.android.cnngo.ireport.service.INewsConverter)
	 */
	@Override
	public void parseJson(JSONObject storyJson, NewsItemType type,
			INewsConverter converter) throws JSONException {
		this.type = type;

		this.uniqueId = storyJson.optString("id");
		// This call also sets clickUrl as a side effect. It has to run before the headline is
		// copied from the text and before clickUrl is logged.
		this.text = this.buildTextAndExtractClickUrl(storyJson);
		this.headline = this.text;
		Log.w("CLICK", "clickUrl = " + this.clickUrl);
		Log.w("CLICK", "text = " + this.text);

		this.articleType = ARTICLE_TYPE;

		if (storyJson.has("user")) {
			JSONObject userJson = storyJson.getJSONObject("user");
			if (userJson.has("profile_image_url")) {
				this.setThumbnailImageUrl(userJson
						.getString("profile_image_url"));
				Log.w("CLICK", "profileImageUrlName = "
						+ userJson.getString("profile_image_url"));
			}
		}

		if (storyJson.has("created_at")) {
			String createdAtDateString = storyJson.getString("created_at");
			Log.i("CLICK", "createdAtName = " + createdAtDateString);
			// If the date does not parse, the exception is only printed, and createTimestamp keeps
			// whatever value it had before.
			try {
				this.createTimestamp = createAtDateFormat
						.parse(createdAtDateString);
				// This is the age in whole seconds, used only for logging. For example, a story
				// created 90500 ms ago gives 90.
				long timeAgo = (System.currentTimeMillis() - this.createTimestamp
						.getTime()) / 1000;
				Log.i("CLICK", "timeAgo = " + timeAgo);
				Log.i("CLICK", this.createTimestamp.toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			Log.i("CLICK", "createdAtName = NOT FOUND.");
		}

		Log.i(LOG_TAG, this.toString());
	}

	protected void setup140CharcterTestData() {
		// FOR TESTING 140 CHARACTERS:
		testCount++;

		if (testCount == 3) {
			String testText = "Robin TesterfieldsM ";
			StringBuilder sb = new StringBuilder(140);
			for (int i = 0; i < 7; ++i) {
				sb.append(testText);
			}

			this.text = sb.toString();
			this.headline = this.text;
		}
	}

	protected String buildTextAndExtractClickUrl(JSONObject storyJson) {
		String builtText = storyJson.optString("text");

		int clickUrlIndex = builtText.indexOf(CLICK_URL_START);
		if (clickUrlIndex > -1) {
			this.clickUrl = builtText.substring(clickUrlIndex);
			int clickUrlIndexEnd = this.clickUrl.indexOf(' ');
			if (clickUrlIndexEnd > -1) {
				this.clickUrl = this.clickUrl.substring(0, clickUrlIndexEnd);
			}
			builtText = builtText.substring(0, clickUrlIndex);
		}

		// strip all '#' characters
		builtText = builtText.replace("#", "");

		// remove text that preceeds a ':' if the text starts with "RT @.*:"
		if (builtText.matches("^RT @.*: .*")) {
			// Reached only when the text starts with "RT @" and contains ": ", so the index is
			// never -1. For example, "RT @someone: Storm nears" becomes "Storm nears". Since '.'
			// does not match a line break, multi-line text is left as it is.
			int colonSpaceIndex = builtText.indexOf(": ");
			builtText = builtText.substring(colonSpaceIndex + 2); // +2 to skip
																	// over ":"
																	// and the
																	// following
																	// space
		}

		return builtText;
	}

	/* *************************************** */
	/* ************* JSON OUTPUT ************* */
	/* *************************************** */

	/**
	 * @see com.veltaria.android.cnngo.ireport.model.Story#jsonObject(com.veltaria.android.cnngo.ireport.service.INewsConverter)
	 */
	@Override
	public JSONObject jsonObject(INewsConverter converter) throws JSONException {
		JSONObject result = new JSONObject();
		// Only the item type is written. A story with a null type becomes an empty object.
		if (this.type != null)
			result.put("_type", this.type.jsonValue);
		return result;
	}

	/* *************************************** */
	/* ************* VALUE SEMANTICS ********* */
	/* *************************************** */

	public void copy(BreakingNewsStory src) {
		// nothing to copy
	}

	/**
	 * @return <code>true</code> with either <code>a == b</code> or
	 *         <code>a.equals(b)</code> returns <code>true</code>. For use by
	 *         auto-generated equals() methods. {@link java.util.Arrays} has an equals
	 *         method for arrays.
	 */
	protected static boolean objectsEqual(Object a, Object b) {
		// Two nulls count as equal. A null and a non-null value never do.
		return a == b ? true : a == null ? false : a.equals(b);
	}

	/* *************************************** */
	/* ************* PARCELABLE ************** */
	/* *************************************** */

	/**
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * <p>
	 * Return a String containing a friendly representation of the object's
	 * data.
	 * </p>
	 * 
	 * @return A formatted String containing the constant data.
	 */
	@Override
	public String toString() {
		StringBuilder toStringBuilder = new StringBuilder(super.toString());
		toStringBuilder.append("BreakingNewsStory [uniqueId=");
		toStringBuilder.append(this.uniqueId);
		toStringBuilder.append(", text=");
		toStringBuilder.append(this.text);
		toStringBuilder.append(']');
		return toStringBuilder.toString();
	}

	/**
	 * Hashing uses only uniqueId, to match equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.uniqueId == null) ? 0 : this.uniqueId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because the classes are compared exactly, an instance of a subclass is never equal to a
		// BreakingNewsStory.
		if (this.getClass() != obj.getClass())
			return false;
		BreakingNewsStory other = (BreakingNewsStory) obj;
		// Stories are equal whenever their uniqueId values match, whatever their text.
		if (this.uniqueId == null) {
			if (other.uniqueId != null)
				return false;
		} else if (!this.uniqueId.equals(other.uniqueId))
			return false;
		return true;
	}
}
