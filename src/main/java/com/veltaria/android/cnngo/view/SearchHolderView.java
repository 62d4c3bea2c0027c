/*
 * View references for a search result row: a city label, an image and a title.
 */
package com.veltaria.android.cnngo.view;

import android.widget.ImageView;
import android.widget.TextView;

public class SearchHolderView {

	public TextView cityView;
	public ImageView imageView;
	public TextView titleView;
}
