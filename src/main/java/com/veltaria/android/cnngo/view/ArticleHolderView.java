/*
 * Plain container of public view references for an article layout; it has no behaviour of its own.
 */
package com.veltaria.android.cnngo.view;

import android.widget.ImageView;
import android.widget.TextView;

public class ArticleHolderView {

	public TextView articleTextView;

	public TextView titleView;
	public TextView subheadView;
	public TextView author_timeView;
	public TextView bodyView;
	public ImageView imageView;
}
