/*
 * View references for six tiles in an upper and a lower row, each row holding left, centre and
 * right. Each tile pairs a caption with an image.
 */
package com.veltaria.android.cnngo.view;

import android.widget.ImageView;
import android.widget.TextView;

public class HomeHolderView {
	
	public TextView left_up_text;
	public ImageView left_up_image;

	public TextView right_up_text;
	public ImageView right_up_image;

	public TextView center_up_text;
	public ImageView center_up_image;

	public TextView left_down_text;
	public ImageView left_down_image;

	public TextView right_down_text;
	public ImageView right_down_image;

	public TextView center_down_text;
	public ImageView center_down_image;

}
