package com.veltaria.android.cnngo.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.veltaria.android.cnngo.R;

/**
 * The page dots of the included page_point layout: the first n are shown, the first one white,
 * and the rest of the 17 are hidden.
 */
public class PagePointUtils {

	private static final int PAGE_SIZE = 6;

	private static final int[] POINT_IDS = { R.id.page_point_1, R.id.page_point_2,
			R.id.page_point_3, R.id.page_point_4, R.id.page_point_5, R.id.page_point_6,
			R.id.page_point_7, R.id.page_point_8, R.id.page_point_9, R.id.page_point_10,
			R.id.page_point_11, R.id.page_point_12, R.id.page_point_13, R.id.page_point_14,
			R.id.page_point_15, R.id.page_point_16, R.id.page_point_17 };

	/**
	 * One dot per gallery page of six items; an empty gallery still has its first page.
	 */
	public ImageView[] getImageViewArray(Activity activity, int itemCount) {
		return showPoints(activity, Math.max(1, (itemCount + PAGE_SIZE - 1) / PAGE_SIZE));
	}

	/**
	 * One dot per item.
	 */
	public ImageView[] getGallerArray(Activity activity, int itemCount) {
		return showPoints(activity, itemCount);
	}

	private ImageView[] showPoints(Activity activity, int count) {
		count = Math.max(0, Math.min(count, POINT_IDS.length));
		ImageView[] points = new ImageView[count];
		for (int i = 0; i < POINT_IDS.length; i++) {
			ImageView point = (ImageView) activity.findViewById(POINT_IDS[i]);
			if (i < count) {
				point.setBackgroundResource(i == 0 ? R.drawable.white_point : R.drawable.gray_point);
				point.setVisibility(View.VISIBLE);
				points[i] = point;
			} else {
				point.setVisibility(View.GONE);
			}
		}
		return points;
	}
}
