package com.valdano.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import com.valdano.ad.R;
import com.lanvenix.http.HttpUtil;

import java.util.List;

/**
 * Provides utility methods that may be used across an application to facilitate sharing to social media outlets like Facebook and Twitter.
 */
public class ShareUtil {

    /**
     * Launches the Android Intent (implicit intent implementation)  to send an email using only email clients installed on this user's device.
     * Grabs the appropriate strings from resources to notify the user if an email client is not installed to execute.
     *
     * @param activity Activity initiating this email call
     * @param toEmails Array of To addresses to email
     * @param subject Subject line to populate in the email
     * @param body Body content to populate in the email
     */
    public static void sendEmail(final Activity activity, final String[] toEmails, final String subject, final String body) {

        Resources res = activity.getResources();

        // create the send intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits matches to apps that handle email messages.
        intent.setType("message/rfc822");
        // A null argument simply leaves that extra out of the intent.
        if ( toEmails != null ) {
            intent.putExtra(Intent.EXTRA_EMAIL, toEmails);
        }
        if ( subject != null ) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if ( body != null ) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        PackageManager pm = activity.getPackageManager();
        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // throws when nothing matches.
        List<ResolveInfo> sendActivities = pm.queryIntentActivityOptions(activity.getComponentName(), null, intent, 0);
        // determine if the device is equipped with appropriate activities for email
        if ( sendActivities.isEmpty() ) {
            // no activities! inform the user via toast
            Toast toast = Toast.makeText(activity, res.getString(R.string.sharingNoEmailClient), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // start the activity, using the chooser
            activity.startActivity(Intent.createChooser(intent, "Email using:"));
        }

    }

    /**
     * Shows a simple Toast in the center of the device's view.
     *
     * @param context Context to use for the type of Toast default to create
     * @param message Message to display within the Toast
     */
    public static void showToast(final Context context, final String message) {
        // posting results just via toast
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Displays a dialog box to the user that allows them to select one of the three different available share types that this
     * activity is equipped with.
     * 
     * @param activity Activity to relate the dialog to
     * @param shareObject associated share object to the view being shared
     */
    public static void showSharingChooser(final Activity activity, final ShareObject shareObject) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sharingOptions);
        // Positions follow the order of share_options: 0 Facebook, 1 Twitter, 2 Email. Reordering
        // that array means changing this switch. Any other position does nothing.
        builder.setItems(R.array.share_options, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int position) {

                switch (position) {
                case 0:
                    startSharingActivity(activity, shareObject, ShareType.FACEBOOK);
                    break;
                case 1:
                    startSharingActivity(activity, shareObject, ShareType.TWITTER);
                    break;
                case 2:
                    startSharingActivity(activity, shareObject, ShareType.EMAIL);
                    break;
                default:
                }        
            }
        });
        
        builder.show();
    }

    /**
     * Starts the appropriate activity that facilitates the necessary Facebook login process to
     * post this content to this user's Facebook account. The resulting activity being used will
     * handle the management of displaying the text box which will allow the user to confirm the
     * action of posting the recommendation to his wall.
     *
     * @param activity Activity to finish the login procedure in the right flow
     * @param shareObject Object used to retrieve message variables
     * @param shareType Description of the action that this intent is associated with
     */
    public static void startSharingActivity(final Activity activity, final ShareObject shareObject, ShareType shareType) {

        // When offline, nothing happens and the user gets no message.
        if ( HttpUtil.isConnected(activity) ) {
        	if(shareType == ShareType.EMAIL){
        		Resources res = activity.getResources();
        		String body = res.getString(R.string.sharingEmailMsg);
        		String subject = shareObject.getEmailSubject();
				// The body is the intro string, then the subject, then the share body, each on its
				// own line.
				body += "\n"+subject;
				body += "\n"+shareObject.getEmailBody();
        		// With no recipients, the user fills in the address in the mail app.
        		sendEmail(activity, null, subject, body);
        	} else {
	            // pass the action name along with the request code
	            final String postAction = shareType == ShareType.FACEBOOK ? "Facebook" : "Twitter";
	            // The request code lets the caller's onActivityResult tell which flow finished.
	            final int requestCode = shareType == ShareType.FACEBOOK ? SharingActivity.REQUEST_CODE_FACEBOOK : SharingActivity.REQUEST_CODE_TWITTER;
	            // need to relay a valid Activity to finish the login process with the appropriate flow
	            Intent intent = new Intent(activity, SharingActivity.class);
	            intent.putExtra(SharingActivity.SHARE_TYPE_TITLE_KEY, postAction);
	            // The type is sent by enum name and SharingActivity rebuilds it with valueOf, so
	            // the names must stay in step.
	            intent.putExtra(SharingActivity.SHARE_TYPE_KEY, shareType.name());
	            intent.putExtra(SharingActivity.SHARE_OBJECT, shareObject);
	            activity.startActivityForResult(intent, requestCode);
        	}
        }
    }    
}
