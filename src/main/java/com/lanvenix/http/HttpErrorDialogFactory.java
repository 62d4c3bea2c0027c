/*
 * Builds simple AlertDialogs for load errors, each with a string-resource message and retry and
 * cancel buttons wired to one HttpErrorDialogListener. The listener routes the positive button to
 * onRetryClicked and the negative one to onCancelClicked, both empty by default, so callers
 * subclass it and override what they need.
 */
package com.lanvenix.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class HttpErrorDialogFactory {
    public static class HttpErrorDialogListener implements DialogInterface.OnClickListener {
        public void onRetryClicked() {
        }

        public void onCancelClicked() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    this.onRetryClicked();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    this.onCancelClicked();
                    break;
            }
        }
    }

    public static Dialog createNoDataDialog(Context context, HttpErrorDialogListener listener) {
        return createDialog(context, R.string.no_data_error_msg, listener);
    }

    public static Dialog createNoNetworkDialog(Context context, HttpErrorDialogListener listener) {
        return createDialog(context, R.string.no_network_error_msg, listener);
    }

    /**
     * message is a string resource id; the dialog is created but not shown, so the caller must
     * show it.
     */
    protected static Dialog createDialog(Context context,
            int message,
            HttpErrorDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.retry_label, listener);
        builder.setNegativeButton(R.string.cancel_label, listener);

        return builder.create();
    }
}
