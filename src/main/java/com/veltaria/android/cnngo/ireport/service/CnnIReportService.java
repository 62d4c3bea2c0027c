/*
 * Runs report submissions as a background service: each received intent carries one report
 * container, whose files are uploaded one by one through an upload session and then submitted with
 * the report's metadata. While this runs, a progress notification is shown and updated from upload
 * callbacks. A separate success or failure notification is posted at the end. Any temporary files
 * the report owns are deleted whether or not the submission worked.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnIReportFile;
import com.veltaria.android.cnngo.ireport.model.CnnIReportStartResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportSubmitResponse;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadContainer;
import com.veltaria.android.cnngo.ireport.ui.CnnIReportSubmitActivity;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that is responsible for handling the actual submissions back to CNN's iReport
 * site. Handles all things that can only happen in the background, such as iReport
 * uploads and n10ns.
 */
public class CnnIReportService extends IntentService {
	/**
	 * Key to be used for storing a {@link CnnIReportUploadContainer} as an
	 * intent Parcelable extra.
	 */
	public static final String EXTRA_KEY_REPORT = "report";

	/**
	 * Posted together with the progress id; the success and failure notifications are posted
	 * without this tag, so they never replace the progress one.
	 */
	private static final String NOTIFICATION_TAG = "CNNIReportTag";

	private static final String TAG = "CnnIReportService";

	/**
	 * Media type value recorded for an uploaded photo.
	 */
	private static final boolean TYPE_PHOTO = false;

	/**
	 * @see #TYPE_PHOTO
	 */
	private static final boolean TYPE_VIDEO = true;


	/**
	 * Each state supplies the string resource shown as the status text of the progress
	 * notification.
	 */
	private static enum UploadState {
		STARTING(R.string.ireport_upload_n10n_state_starting),
		UPLOADING(R.string.ireport_upload_n10n_state_uploading),
		FINISHING(R.string.ireport_upload_n10n_state_finishing);

		private int msgId;
		UploadState(int msgId) {
			this.msgId = msgId;
		}

		public int getMsgId() {
			return msgId;
		}
	}

	/**
	 * This is used for notification IDs, which start at this fixed base point.
	 */
	private static final int NOTIFICATION_BASE = 64;

	/**
	 * This makes it possible to increment ids sequentially so they never collide.
	 */
	private static final AtomicInteger counter = new AtomicInteger(NOTIFICATION_BASE);

	private NotificationManager notificationManager;

	private boolean mediaType;

	/**
	 * The name given to the superclass is used for its worker thread.
	 */
	public CnnIReportService() {
		super(CnnIReportService.class.getCanonicalName());
		Log.d(TAG, "Constructor called");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate called");
		// Fetched here so that it is ready before the first intent is handled.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent called");
		// Intents are handled one at a time on the service's worker thread, so reports are
		// submitted in the order they arrive.
		CnnIReportUploadContainer report = intent.getParcelableExtra(EXTRA_KEY_REPORT);
		submitReport(report);
	}

	private void submitReport(CnnIReportUploadContainer report) {
		// Each report takes two consecutive ids from the static counter. One is for the progress
		// notification, which is later cancelled, and one is for the result notification, which
		// stays.
		final int id = counter.getAndIncrement();
		final int finishId = counter.getAndIncrement();
		final Notification notif = startProgressNotification(id, report.getSubject());

		String failureMsg = "Unknown error";
		boolean cleared = false;
		// The session holds the auth cookies; every request for this report goes through it.
		CnnIReportHttpUploadSession session = HttpUtils.getInstance(this).startIReportUploadSession();

		try {
			List<CnnIReportFile> files = report.getFiles();
			// With no files, nothing is uploaded or submitted, and the finally block posts a
			// failure with the default message.
			if (!files.isEmpty()) {
				try {
					boolean next = false;
					CnnIReportStartResponse startResponse = null;
					for (CnnIReportFile file : report.getFiles()) {
						// The first file asks for a fresh start response; each later file passes
						// true, because another file was uploaded just before it.
						CnnIReportStartResponse newResponse = session.ireportStartUpload(next);
						// Only the first start response is kept for the final submit, while each
						// file is uploaded with its own newest response.
						if (startResponse == null) {
							startResponse = newResponse;
						}
						if (startResponse == null) {
							// If the first start response is missing, the method stops here; the
							// finally block still clears progress and reports "Unknown error".
							return;
						}
						session.ireportUploadFile(getContentResolver(),
								file,
								newResponse,
								new HttpUtils.ProgressHandler() {
									@Override
									public void onProgress(long count, long total) {
										updateProgressNotification(id, notif, UploadState.UPLOADING, count, total);
									}
								}
						);
						next = true;
						// After the loop, this field holds the type of the last file uploaded.
						if (file.isVideo()) {
							mediaType = TYPE_VIDEO;
						} else {
							mediaType = TYPE_PHOTO;
						}
					}
					updateProgressNotification(id, notif, UploadState.FINISHING);
					CnnIReportSubmitResponse submitResponse = session.ireportSubmit(report, startResponse);
					// The flag set next tells the finally block that the outcome has already been
					// reported, so a second, failure notification is not posted.
					clearProgressNotification(id);
					cleared = true;
					if (submitResponse == null || submitResponse.getStoryId() == null) {
						sendFailureNotification(finishId, "Unknown server error");
					} else {
						sendSuccessNotification(finishId, submitResponse.getStoryId());
					}
				} catch (IOException e) {
					CnnLog.e(TAG, "Error during upload", e);
					// Only the message is kept; the finally block posts it, because cleared is
					// still false.
					failureMsg = "Error communicating with iReport servers: " + e.getMessage();
				}
			}
		} finally {
			if (!cleared) {
				clearProgressNotification(id);
				sendFailureNotification(finishId, failureMsg);
			}
			// Runs on every path, including early return and exceptions, so temporary copies do
			// not pile up.
			deleteAllTemporaryFiles(report);
		}
	}

	private void deleteAllTemporaryFiles(CnnIReportUploadContainer report) {
		List<CnnIReportFile> files = report.getFiles();
		if (!files.isEmpty()) {
			for (CnnIReportFile file : files) {
				// Only files marked as temporary are removed; the rest belong elsewhere and are
				// left alone.
				if (file.isTempFile()) {
					Uri uri = file.getFileUri();
					try {
						// The URI's path is used directly as a file system path. Any failure is
						// logged rather than thrown, so the remaining files are still tried.
						File f = new File(uri.getPath());
						if (!f.delete()) {
							CnnLog.e(TAG, "Unable to delete temporary file: " + f);
						}
					} catch (Exception ex) {
						CnnLog.e(TAG, "Unable to delete temporary file: " + uri, ex);
					}
				}
			}
		}
	}

	protected Notification startProgressNotification(int id, String irTitle) {
		int icon = R.drawable.ic_stat_notify_ireport_uploading;
		CharSequence tickerText = getString(R.string.ireport_upload_n10n_starting);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// The ongoing flag keeps the user from swiping it away during the upload; only-alert-once
		// stops the ticker and sound from repeating on each progress update.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.n10n_upload_progress);
		contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_notify_ireport_uploading);
		contentView.setTextViewText(R.id.ireport_n10n_message, tickerText + ":");
		contentView.setTextViewText(R.id.ireport_n10n_title, irTitle);
		notification.contentView = contentView;

		Intent notificationIntent = new Intent(this, CnnIReportSubmitActivity.class);
		// Tapping the progress notification opens the submit screen.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		updateProgressNotification(id, notification, UploadState.STARTING);

		return notification;
	}

	protected void updateProgressNotification(int id, Notification notification, UploadState state) {
		// The count and total of 1 are placeholders; the STARTING and FINISHING branches ignore
		// them.
		updateProgressNotification(id, notification, state, 1, 1);
	}

	protected void updateProgressNotification(int id, Notification notification, UploadState state, long count, long total) {
		RemoteViews contentView = notification.contentView;
		switch (state) {
			case STARTING:
			case FINISHING:
				contentView.setTextViewText(R.id.ireport_n10n_state, getString(state.getMsgId()));
				contentView.setViewVisibility(R.id.ireport_n10n_pct, View.GONE);
				// An indeterminate bar is used because these phases have no measurable progress.
				contentView.setProgressBar(R.id.ireport_n10n_progress,
						0, // max value
						0, // current value
						true // indeterminate
				);
				break;
			case UPLOADING:
				// Progress is tracked in tenths of a percent, so the bar and the log
				// show one decimal place while the text shows whole percent.
				int pctResolution = 10;
				int progressResolution = 100 * pctResolution;
				// Example: with 512 of 2048 bytes sent, pct = 512 * 1000 / 2048 = 250. The text
				// shows "25", the log shows "25.0%", and the bar is at 250 of 1000.
				int pct = (int)(((double)count *progressResolution / (double)total));
				CnnLog.d(TAG, "Updating progress (" +count+ "/" +total+ "): " + (pct/pctResolution) + "." + (pct%pctResolution) + "%");
				contentView.setTextViewText(R.id.ireport_n10n_state, Integer.toString(pct / pctResolution));
				contentView.setViewVisibility(R.id.ireport_n10n_pct, View.VISIBLE);
				contentView.setProgressBar(R.id.ireport_n10n_progress,
						progressResolution, // max progress
						pct,    // current progress
						false   // not indeterminate
				);
				break;
			default:
				CnnLog.w(TAG, "Unhandled upload state for notification update: " + state);
				break;
		}

		// Re-posting the same notification object under the same tag and id updates it in place.
		notificationManager.notify(NOTIFICATION_TAG, id, notification);
	}

	private void clearProgressNotification(int id) {
		notificationManager.cancel(NOTIFICATION_TAG, id);
	}

	private void sendSuccessNotification(int id, String storyId) {
		int icon = R.drawable.ic_stat_notify_ireport_done;
		CharSequence tickerText = getString(R.string.ireport_upload_n10n_success);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentText = getString(R.string.ireport_upload_n10n_success_action);

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		// The story id from the submit response is appended to a fixed document address, so
		// tapping opens the published story in a browser.
		Uri uri = Uri.parse("http://ireport.cnn.com/docs/DOC-" + storyId);
		notificationIntent.setData(uri);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, tickerText, contentText, contentIntent);

		notificationManager.notify(id, notification);
	}

	private void sendFailureNotification(int id, String failureMsg) {
		int icon = R.drawable.ic_stat_notify_ireport_done;
		CharSequence tickerText = getString(R.string.ireport_upload_n10n_failure);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(context, CnnIReportSubmitActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The failure text, whether the default, a server error or an IOException message, becomes
		// the notification body, and tapping returns to the submit screen.
		notification.setLatestEventInfo(context, tickerText, failureMsg, contentIntent);

		notificationManager.notify(id, notification);
	}
}
