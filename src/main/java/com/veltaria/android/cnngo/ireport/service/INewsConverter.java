/*
 * Converter from fetched response data to a list of news items, which also exposes a date format
 * and an image base URL string.
 */
package com.veltaria.android.cnngo.ireport.service;

import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.IDataConverter;

import java.text.SimpleDateFormat;
import java.util.List;

public interface INewsConverter extends IDataConverter<List<IListNewsItem>> {
    SimpleDateFormat getDateFormat();

    String getImageBaseUrl();
}
