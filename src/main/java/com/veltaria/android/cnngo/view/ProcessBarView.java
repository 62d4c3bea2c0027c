/*
 * Shows a dialog in the process_dialog style as a busy indicator, and cancels it later.
 */
package com.veltaria.android.cnngo.view;

import android.app.Activity;
import android.app.Dialog;

import com.veltaria.android.cnngo.R;

public class ProcessBarView {
	
	private Activity activity;
	private Dialog dialog;
	
	public ProcessBarView(Activity activity)
	{
		this.activity  = activity;
	}
	
	public void showProcessBar()
	{
		// Each call creates a new dialog and replaces the field, so closeProcessBar cancels only
		// the latest one.
		dialog = new Dialog(activity, R.style.process_dialog);
		dialog.show();
	}
	
	public void closeProcessBar()
	{
		// Closing before any show call does nothing.
		if(dialog != null)
		{
			dialog.cancel();
		}
	}
}
