/*
 * Builds a titled list dialog whose sharing options come from the shares string array. Choosing
 * the first entry starts email sharing, using the dialog passed to the constructor as the progress
 * indicator. Choosing any other entry opens ShareActivity with the item and the entry's index as
 * the share type.
 */
package com.veltaria.android.cnngo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.veltaria.android.cnngo.Constants;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ShareActivity;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.utils.UIUtils;

public class ShareListView {
	private Activity activity;
	private Item item;
	/**
	 * The progress dialog handed on to email sharing, not the dialog that createAlertDialog
	 * builds.
	 */
	private AlertDialog dialog;

	public ShareListView(Activity activity, Item item, AlertDialog dialog) {
		this.activity = activity;
		this.item = item;
		this.dialog = dialog;
	}

	public AlertDialog createAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.actions);
		

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					UIUtils.startEmailActivity(activity, item, dialog);
				} else {
					Intent intent = new Intent(activity, ShareActivity.class);
					// which is the zero-based position in R.array.shares, so the second entry
					// sends 1 and the third sends 2.
					intent.putExtra(Constants.KEY_SHARE_TYPE, which);
					intent.putExtra(Constants.KEY_ITEM, item);
					activity.startActivity(intent);
				}
			}
		};

		builder.setItems(R.array.shares, onClickListener);
		return builder.create();
	}
}
