/*
 * Collects contact details from a guest so media can be submitted without an account. onCreate
 * reads the media URI and assignment id from the launching intent's extras and binds the form
 * fields. The terms and privacy handlers open LocalNewsStoryActivity on a fixed page.
 * onContinueClicked requires the terms checkbox and a non-empty email, then forwards the media
 * URI, the assignment id, the email, the phone and the full name to CnnIReportUploadActivity.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;

public class CnnIReportGuestInfoActivity extends BaseActivity {
	
	/**
	 * This is the extra key for the media URI string; it is read in onCreate and written again
	 * when forwarding to the upload screen.
	 */
	public static final String MEDIA_URI = "mediaUri";
	
	private static final String PRIVACY_URL = "http://reports.example/privacy.jspa";
	private static final String TERMS_URL = "http://reports.example/terms.jspa";

	private String assignmentStoryId;
	private Uri mediaUri;
	private EditText emailView;
	private EditText phoneNumberView;
	private EditText fullNameView;
	private CheckBox termsAcceptedCheckbox;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_ireport_guest);
        
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so this screen must be started with
        // the MEDIA_URI extra set.
        mediaUri = Uri.parse(bundle.getString(MEDIA_URI));
        
        assignmentStoryId = bundle.getString(CnnIReportContentActivity.ASSIGNMENT_KEY);
        
        emailView = (EditText) findViewById(R.id.ireport_submit_guest_email);
        phoneNumberView = (EditText) findViewById(R.id.ireport_submit_guest_phone);
		fullNameView = (EditText) findViewById(R.id.ireport_submit_guest_fullname);
		termsAcceptedCheckbox = (CheckBox) findViewById(R.id.ireport_submit_guest_terms_checkbox);
    }

	/**
	 * Opens the terms page by passing TERMS_URL as "link_url" to LocalNewsStoryActivity;
	 * onPrivacyClicked does the same with PRIVACY_URL.
	 */
	public void onTermsClicked(View view) {
		// Show.
		Intent intent = new Intent();
		intent.putExtra("link_url", TERMS_URL);

		intent.setClass(this, LocalNewsStoryActivity.class);
    	startActivity(intent);		
	}
	
	public void onPrivacyClicked(View view) {
		// Show.
		Intent intent = new Intent();
		intent.putExtra("link_url", PRIVACY_URL);

		intent.setClass(this, LocalNewsStoryActivity.class);
    	startActivity(intent);		
	}

    public void onContinueClicked(View view) {
        // goForward starts true and only indicateError clears it. An unchecked box shows the toast
        // and forwards nothing.
        boolean goForward = true;
        
        if (!termsAcceptedCheckbox.isChecked()) {
        	Toast.makeText(this, "You must accept the Terms of Service in order to submit an iReport", Toast.LENGTH_LONG).show();	
        }
        else {
		    String email = emailView.getText().toString();
		    String phone = phoneNumberView.getText().toString();
		    String fullName = fullNameView.getText().toString();
		
		    // Only email is required. An empty email marks the field with the "required" error and
		    // stops the upload screen from opening.
		    if (email == null || email.length() == 0) {
			    goForward = indicateError(emailView, R.string.required);
		    }

		    if (goForward) {
		    	Intent intent = new Intent(this, CnnIReportUploadActivity.class);
		    	
		    	intent.putExtra(CnnIReportGuestInfoActivity.MEDIA_URI, mediaUri.toString());
		    	intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
		    	intent.putExtra("email", email);
		    	// Phone and full name are put whenever they are non-null, so an empty field is
		    	// forwarded as an empty string.
		    	if (phone != null) {
		    		intent.putExtra("phone", phone);
		    	}
		    	if (fullName != null) {
		    		intent.putExtra("fullName", fullName);
		    	}
		        
		        startActivity(intent);
		    }
        }
    }

    /**
     * Sets the field's error text from the string resource and returns false, so that a caller can
     * clear its flag in one assignment.
     */
    protected final boolean indicateError(TextView v, int resourceId) {
        v.setError(this.getString(resourceId));
        
        return false;
    }
}
