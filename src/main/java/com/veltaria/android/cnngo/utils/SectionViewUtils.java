package com.veltaria.android.cnngo.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaria.android.cnngo.Constants;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.bean.SectionItem;

import java.util.ArrayList;

/**
 * The section tabs of the home screens.
 */
public class SectionViewUtils {

	/** The message a tab sends to the screen's handler, with the tab's index under SECTION_VIEW */
	private static final int SECTION_CLICK = 1;

	/**
	 * Fills the container with one tab per section, the first one selected. A tap sends
	 * SECTION_CLICK with the tab's index to the handler.
	 */
	public static TextView[] addSectionView(Activity activity, ArrayList<SectionItem> sections,
			LinearLayout container, final Handler handler) {
		container.removeAllViews();
		if (sections == null) {
			return new TextView[0];
		}
		TextView[] views = new TextView[sections.size()];
		for (int i = 0; i < views.length; i++) {
			TextView view = (TextView) activity.getLayoutInflater().inflate(R.layout.section,
					container, false);
			view.setText(sections.get(i).section);
			final int index = i;
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Message msg = handler.obtainMessage(SECTION_CLICK);
					Bundle bundle = new Bundle();
					bundle.putInt(Constants.SECTION_VIEW, index);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			container.addView(view);
			views[i] = view;
		}
		refreshSectionUI(views, 0);
		return views;
	}

	/**
	 * Marks the tab at selected as the current one.
	 */
	public static void refreshSectionUI(TextView[] views, int selected) {
		if (views == null) {
			return;
		}
		for (int i = 0; i < views.length; i++) {
			views[i].setSelected(i == selected);
		}
	}
}
