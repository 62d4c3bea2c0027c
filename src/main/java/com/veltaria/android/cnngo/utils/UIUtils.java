/*
 * Helpers for leaving the current screen, either by returning home or by sharing an item through
 * email. Sharing shows a dialog and shortens the item URL in an async task. It then builds an HTML
 * body with the short link and passes it to sendEmail. sendEmail opens a chooser of apps that can
 * take the message, or shows a toast when there are none, and records a share analytics event.
 */
package com.veltaria.android.cnngo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.veltaria.android.cnngo.CnngoApplication;
import com.veltaria.android.cnngo.HomeActivity;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.service.TallavexService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UIUtils {
	
	public final static int REQUEST_CODE_EMAIL = 101;
	
	public static void goHome(Context context) {
	    final Intent intent = new Intent(context, HomeActivity.class);
	    // CLEAR_TOP finishes the activities above an existing HomeActivity in the task instead of
	    // stacking a new instance on top.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    context.startActivity(intent);
	}
	
	public static void startEmailActivity(final Activity activity, final Item item, final AlertDialog dialog) {
		// The dialog is shown before the shortening request starts and is hidden only after
		// doSuccess has launched the email chooser.
		dialog.show();
		new AsyncSilentTask(activity) { 
			@Override
			protected void doSuccess(Object result) {
				StringBuilder sb = new StringBuilder();
				// A null result from a failed shortening becomes the text "null" here.
				String bitlyURL = String.valueOf(result);
				sb.append("<br><br>\n\n");
				sb.append("<b>").append(item.title).append("</b>").append("<br>\n");
				sb.append("<a href=\"").append(bitlyURL).append("\">").append(bitlyURL).append("</a><br>\n");
				sb.append("<br>\n");
				sb.append("---").append("<br>\n");
				sb.append("Sent from CNNGo mobile app for Android").append("<br>\n");
				sb.append("<a href='http://www.cnngo.com/mobile'>www.cnngo.com/mobile</a>");
				Resources res = activity.getResources();
				UIUtils.sendEmail(activity, null, "CNNGo - " + item.title, sb.toString(), res.getString(R.string.email_popup_title));
				dialog.hide();
			}

			@Override
			protected Object doSilentRequest(Object... params) {
				String bitlyURL = null;
				try {
					URL origURL = new URL(item.url);
					bitlyURL = Bitly.getShortURL(origURL);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitlyURL;
			}
		}.execute(); 
	}

	public static void sendEmail(Activity activity, String[] to, String subject, String body, String popUpTitle)
	{
		Resources res = activity.getResources();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		if(to != null)
		{
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		
		if(subject != null)
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);		
		}
		
		if(body != null)
		{
			// The body is HTML, so Html.fromHtml turns tags such as <br> and <a> into styled text
			// for EXTRA_TEXT.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));		
		}
		
		PackageManager packageManager = activity.getPackageManager();
		// An empty list of activities that can handle the send intent means no app can take the
		// message.
		List<ResolveInfo> activities = packageManager.queryIntentActivityOptions(activity.getComponentName(), null, intent, 0); 
		boolean noEmailClient = activities.isEmpty();
		
		if (noEmailClient) 
		{
			Toast toast = Toast.makeText(activity, res.getString(R.string.sharingNoEmailClient), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show(); 
		} 
		else 
		{
			// The chooser uses request code 100. The share is logged to analytics only in this
			// branch, after the chooser has been launched.
			activity.startActivityForResult(Intent.createChooser(intent, popUpTitle), 100);
			//analytics
			TallavexService tallavexService = TallavexService.getInstance();
			tallavexService.startTallavexAnalysis(TallavexService.ARTICLE_SHARE, subject, TallavexService.EMAIl, CnngoApplication.getInstance().hashtable);		
		}
	}
}
