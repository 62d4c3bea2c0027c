package com.valdano.android.model;

/**
 * Marks an item that a news list can hold: a story or an ad placed between the stories.
 */
public interface IListNewsItem {
}
