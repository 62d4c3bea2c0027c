/*
 * Callbacks a FeedSpace delivers: feedSpaceLoaded once per addListener through the handler, items
 * and errors only for the active feed of the active space, and image results for any feed of the
 * active space.
 */
package com.veltaria.android.cnngo.ireport.model;

import com.valdano.android.model.IListNewsItem;

import java.util.List;

public interface IFeedSpaceListener {
    public void feedSpaceLoaded(FeedSpace space);

    public void feedLoadedItems(FeedSpace space, int feedIndex, List<IListNewsItem> items);

    public void feedFailedWithError(FeedSpace feedSpace, int feedIndex, com.lanvenix.http.Error error);

    public void itemLoadedImage(FeedSpace feedSpace, int feedIndex, IListNewsItem item, String imageUrl);

    public void itemFailedToLoadImageWithError(FeedSpace feedSpace, int feedIndex, IListNewsItem item, String imageUrl, com.lanvenix.http.Error error);
}
