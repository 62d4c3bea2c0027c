/*
 * Groups the view references for a gallery item's caption, main image and horizontal list.
 */
package com.veltaria.android.cnngo.view;

import android.widget.ImageView;
import android.widget.TextView;

public class GalleryItemView {
	
	public TextView mainView;
	public ImageView mainIV;
	public HorizontalListView listView;
}
