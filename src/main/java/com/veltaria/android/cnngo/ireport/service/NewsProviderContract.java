/*
 * Defines the content URIs, MIME types and column names for a content provider with stories,
 * categories, feeds and images tables. Each public class implements a protected column interface
 * to get its column constants, and adds its own CONTENT_URI and builder methods. Every URI is
 * derived from BASE_CONTENT_URI, so AUTHORITY alone sets the host part of all of them. Only
 * constants and pure URI-building methods are declared; no state is kept.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsProviderContract {

	/**
	 * Content URIs resolve only if this matches the authority the provider is registered under.
	 */
	public static final String AUTHORITY = "com.cnn.mobile.android.phone.providers.NewsProvider2";
	
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	protected static final String STORIES_PATH = "stories";
	
	protected static final String CATEGORIES_PATH = "categories";
	
	protected static final String FEEDS_PATH = "feeds";
	
	protected static final String IMAGES_PATH = "images";
	
	/**
	 * ID maps to BaseColumns._ID ("_id"), the column name Android cursor adapters require.
	 */
	protected interface NewsItemsColumns {
		String ID = BaseColumns._ID;
		String CATEGORY = "category";
		String HEADLINE = "headline";
		String CREATE_TIME = "create_time";
		String UPDATE_TIME = "update_time";
		
		String MIME_TYPE = "vnd.android.cursor.item/vnd.example.android.sampledev.newsreader.newsitems";
		String MIME_TYPE_SET = "vnd.android.cursor.dir/vnd.example.android.sampledev.newsreader.newsitems";
	}
	
	/**
	 * Inheriting NewsItemsColumns gives Stories the shared ID, category, headline and time columns
	 * as well as its own.
	 */
	protected interface StoriesColumns extends NewsItemsColumns {
		String STORY_ID = "story_id";
		String SUBHEADLINE = "subhead";
        String BYLINE = "byline";
		String DATELINE = "dateline";
		String ABSTRACT = "abstract";
		String BODY = "body";
		String STORY_URL = "story_url";
        String LIVE_VIDEO = "live_video";
	}
	
	public static class Stories implements StoriesColumns {
		
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.
				buildUpon().appendPath(STORIES_PATH).build();
		
        /**
         * appendPath encodes the id, so "a b" becomes the segment "a%20b".
         */
        public static final Uri buildStoryUri(String storyId) {
        	return CONTENT_URI.buildUpon().appendPath(storyId).build();
        }
        
        public static final Uri buildImagesUri(String storyId) {
        	// For id "42" this builds the authority URI plus /stories/42/images.
        	return CONTENT_URI.buildUpon().appendPath(storyId).appendPath(IMAGES_PATH).build();
        }
        
        public static int getIdFromUri(Uri storyUri) {
        	// For .../stories/42 the segments are ["stories", "42"] and index 1 gives 42; this
        	// also works for the images URI. A non-numeric id throws NumberFormatException, and a
        	// URI with one segment throws IndexOutOfBoundsException.
        	return Integer.parseInt(storyUri.getPathSegments().get(1));
        }
		
		/**
		 * The dir type is used for URIs that return many rows; CONTENT_ITEM_TYPE is the single-row
		 * form.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com." +
			"cnn.mobile.android.phone.newsreader.stories";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.cnn.mobile.android.phone.newsreader.stories";
	}

    protected interface CategoriesColumns {
        String ID = BaseColumns._ID;
        String NAME = "name";
    }

    public static class Categories implements CategoriesColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + "example.android.sampledev.newsreader.categories";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + "example.android.sampledev.newsreader.categories";
        /**
         * appendEncodedPath adds the segment without encoding it, which is fine because the
         * constant holds only plain letters.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendEncodedPath(CATEGORIES_PATH).build();
        public static final Uri buildCategoryUri(String categoryName) {
            return CONTENT_URI.buildUpon().appendPath(categoryName)
                    .build();
        }
        /**
         * For "world" this gives the authority URI plus /categories/world/categories, repeating
         * the table segment after the name.
         */
        public static final Uri buildCategoryDirUri(String categoryName) {
            return CONTENT_URI.buildUpon().appendPath(categoryName)
                    .appendPath(CATEGORIES_PATH).build();
        }
    }

    protected interface FeedsColumns {
        String ID = BaseColumns._ID;
        String NAME = "name";
        String LAST_UPDATED = "last_updated";
        String LAST_ATTEMPT = "last_attempt";
        String PRIORITY = "priority";
        String FAILED_ATTEMPTS = "failed_attempts";
    }

    public static class Feeds implements FeedsColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + "example.android.sampledev.newsreader.feeds";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + "example.android.sampledev.newsreader.feeds";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendEncodedPath(FEEDS_PATH).build();
        public static final Uri buildFeedUri(String name) {
            return CONTENT_URI.buildUpon().appendPath(name)
                    .build();
        }
        /**
         * For "top" this gives the authority URI plus /feeds/top/feeds.
         */
        public static final Uri buildFeedDirUri(String name) {
            return CONTENT_URI.buildUpon().appendPath(name)
                    .appendPath(FEEDS_PATH).build();
        }
    }

    protected interface ImagesColumns {
        String ID = BaseColumns._ID;
        /**
         * Unlike the "story_id" column in stories, the link column here is named "_story_id".
         */
        String STORY_ID = "_story_id";
        String DATA_1 = "data_1";
        String DATA_2 = "data_2";
        String ORIGINAL_URL = "url";
        String IMAGE = "image";
        String _INTERNAL_FILE_PATH = "_internal_path";
        String _EXTERNAL_FILE_PATH = "_sd_path";
        
        String LAST_DOWNLOADED_LOCATION = "download_location";
        String LAST_DOWNLOADED_TIME = "last_downloaded";
        
        String DATA_3 = "data_3";
    }

    public static class Images implements ImagesColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.example.news.images";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.example.news.images";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(IMAGES_PATH).build();
        public static final Uri buildImageUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
        
        /**
         * For id "7" this builds the authority URI plus /images/7/image, a separate URI from the
         * row URI for the same image.
         */
        public static final Uri buildImageDataUri(String id) {
        	return CONTENT_URI.buildUpon().appendPath(id).appendPath("image").build();
        }
        public static final int DOWNLOAD_LOCATION_EXTERNAL = 0;
        public static final int DOWNLOAD_LOCATION_INTERNAL = 1;
    }
}
