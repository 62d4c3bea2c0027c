/*
 * Registers a new member account before upload. onCreate binds the form, creates
 * mRegistrationHandler on the UI thread, then fetches a kaptcha image on a background thread.
 * onRegisterClicked requires the terms checkbox, then reads the fields and calls register on a
 * worker thread. register posts REGISTER_ERROR with the server's messages, or stores the
 * credentials, posts REGISTER_SUCCESS, opens the upload screen and logs a tracking event. The
 * handler shows kaptcha images, a success toast or each error. After an error it fetches a fresh
 * kaptcha.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;
import com.veltaria.android.cnngo.service.TallavexService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CnnIReportRegistrationActivity extends BaseActivity {

	private static final String TERMS_URL = "http://reports.example/terms.jspa";
	private static final String PRIVACY_URL = "http://reports.example/privacy.jspa";
	
	public static final String MEDIA_URI = "mediaUri";
	/**
	 * REGISTER_SUCCESS (1), REGISTER_ERROR (2) and KAPTCHA_SUCCESS (0) all go through the same
	 * handler's msg.what, so the three values must stay distinct.
	 */
	private static final int REGISTER_SUCCESS = 1;
	private static final int REGISTER_ERROR = 2;

	/**
	 * This is the Bundle key under which the list of registration errors is carried.
	 */
	private static final String ERROR_MESSAGES_KEY = "errorMessages";

	/**
	 * This is the Bundle key under which the kaptcha Bitmap is carried.
	 */
	private static final String KAPTCHA_KEY = "kaptcha";
	private static final int KAPTCHA_SUCCESS = 0;

	private String assignmentStoryId;
	private Uri mediaUri;
	private EditText emailView;
	private EditText passwordView;
	private EditText usernameView;
	private EditText firstNameView;
	private EditText lastNameView;
	private EditText phoneNumberView;
	private EditText kaptchaView;

	private CheckBox termsAcceptedCheckbox;

	private Handler mRegistrationHandler;
	private ImageView kaptchaDisplayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_ireport_register);

		Bundle bundle = getIntent().getExtras();
		mediaUri = Uri.parse(bundle.getString(MEDIA_URI));

		assignmentStoryId = bundle
				.getString(CnnIReportContentActivity.ASSIGNMENT_KEY);

		emailView = (EditText) findViewById(R.id.ireport_submit_reg_email);
		passwordView = (EditText) findViewById(R.id.ireport_submit_reg_password);
		usernameView = (EditText) findViewById(R.id.ireport_submit_reg_username);
		firstNameView = (EditText) findViewById(R.id.ireport_submit_reg_firstname);
		lastNameView = (EditText) findViewById(R.id.ireport_submit_reg_lastname);
		phoneNumberView = (EditText) findViewById(R.id.ireport_submit_reg_phone);
		kaptchaView = (EditText) findViewById(R.id.ireport_submit_reg_kaptcha);
		kaptchaDisplayView = (ImageView) findViewById(R.id.ireport_submit_reg_kaptcha_display);
		termsAcceptedCheckbox = (CheckBox) findViewById(R.id.ireport_submit_reg_terms_checkbox);
		
		// The kaptcha thread addresses its message to mRegistrationHandler, so the handler must
		// exist before the fetch starts.
		createHandler();
		getKaptchaImage();
	}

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

	public void onRegisterClicked(View view) {
		// Without the checkbox no thread starts. Field contents are not checked here; problems
		// come back from the server as error messages.
		if (!termsAcceptedCheckbox.isChecked()) {
			Toast.makeText(getBaseContext(), "Please accept the terms to continue.", Toast.LENGTH_SHORT).show();
			return;
		}
		Thread t = new Thread() {
			public void run() {
				// The field values are read inside the worker thread when it runs, not at the
				// moment of the tap.
				String email = emailView.getText().toString();
				String password = passwordView.getText().toString();
				String displayName = usernameView.getText().toString();
				String firstName = firstNameView.getText().toString();
				String lastName = lastNameView.getText().toString();
				String phoneNumber = phoneNumberView.getText().toString();
				String kaptchaResponse = kaptchaView.getText().toString();
				
				register(email, password, displayName, firstName, lastName,
						phoneNumber, kaptchaResponse);				
			}
		};
		
		t.start();
	}

	/**
	 * Runs on the worker thread from onRegisterClicked. A null result from memberServicesRegister
	 * means success; a non-null array holds one error message per element.
	 */
	private void register(String email, String password, String displayName,
			String firstName, String lastName, String phoneNumber,
			String kaptchaResponse) {
		HttpUtils httpUtils = HttpUtils.getInstance(this);
		String[] result = httpUtils.memberServicesRegister(email, password,
				displayName, firstName, lastName, phoneNumber, kaptchaResponse);
		
		Message msg = Message.obtain(mRegistrationHandler);
		
		if (result != null) {
			msg.what = REGISTER_ERROR;
			
			// Construct an error message:
			ArrayList<String> errorList = new ArrayList<String>();
			// The array is copied into an ArrayList because Bundle stores string lists as
			// ArrayList. For example, a result of two messages leads to two toasts.
			for (int i = 0; i < result.length; i++) {
				errorList.add(result[i]);
			}

			Bundle b = new Bundle();
			b.putStringArrayList(ERROR_MESSAGES_KEY, errorList);
			msg.setData(b);
			
			msg.sendToTarget();

			// The early return keeps a failed attempt from storing credentials or opening the
			// upload screen.
			return;
		}
		
		// On success, the credentials, the upload screen and the Tallavex event are all handled here
		// on the worker thread. The handler only shows a toast and sets the result.
		msg.what = REGISTER_SUCCESS;
		
		UserProfile.sharedInstance().setCnnUsername(email);
		UserProfile.sharedInstance().setCnnPassword(password);

		// The credentials are set before the handler is told, matching the login screen. The
		// upload intent that follows carries only the media URI and the assignment id.
		msg.sendToTarget();

		Intent intent = new Intent(this, CnnIReportUploadActivity.class);

		intent.putExtra(CnnIReportLoginActivity.MEDIA_URI, mediaUri.toString());
		intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY,
				assignmentStoryId);

		startActivity(intent);

		// Tallavex tracking.
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("bgo_section", "iReport");
        parameters.put("bgo_subsection", "Submit");

        TallavexService.getInstance().startTallavexAnalysis("iReport_Click", null, 
        		"Register", parameters);
	}

	/**
	 * Sets the field's error text from the resource and returns false.
	 */
	protected final boolean indicateError(TextView v, int resourceId) {
		v.setError(this.getString(resourceId));

		return false;
	}


	
	/**
	 * The lint check for a non-static inner Handler class is suppressed here.
	 */
	@SuppressLint("HandlerLeak")
	private void createHandler() {
		// Set up the handler here on the View:
		mRegistrationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the Views with the correct data.
				if (msg.what == KAPTCHA_SUCCESS) {
					Bundle b = msg.getData();
					
					// The image arrives as a Parcelable under KAPTCHA_KEY and replaces any earlier
					// kaptcha shown.
					Bitmap bitmap = (Bitmap) b.getParcelable(KAPTCHA_KEY);
					
					kaptchaDisplayView.setImageBitmap(bitmap);
				}
				else if (msg.what == REGISTER_SUCCESS) {
					Toast.makeText(getBaseContext(), "Success!", Toast.LENGTH_SHORT).show();
				
					setResult(RESULT_OK);
				}
				else if (msg.what == REGISTER_ERROR) {
					List<String> errorList = msg.getData()
							.getStringArrayList(ERROR_MESSAGES_KEY);
					// Each message becomes its own short toast, so several errors show one after
					// another.
					for (String errorMsg : errorList) {
						Toast.makeText(getBaseContext(), errorMsg,
								Toast.LENGTH_SHORT).show();
					}
					
					// Request a new kaptcha image.
					getKaptchaImage();
				}
			}
		};
	}

	/**
	 * This runs at creation and again after each failed registration, so every attempt is answered
	 * against a newly fetched kaptcha. Each call starts its own thread.
	 */
	private void getKaptchaImage() {
		// Make it asynchronous please:
		Thread t = new Thread() {
			public void run() {
				HttpUtils httpUtils = HttpUtils.getInstance(CnnIReportRegistrationActivity.this);
				
		    	Bitmap result = httpUtils.getKaptcha();
		    	
		    	Message msg = Message.obtain(mRegistrationHandler);
		    	msg.what = KAPTCHA_SUCCESS;
		    	
		    	Bundle b = new Bundle();
		    	// Bitmap is Parcelable, which lets it travel in the message Bundle to the UI
		    	// thread.
		    	b.putParcelable(KAPTCHA_KEY, result);
		    	msg.setData(b);
		    	
		    	msg.sendToTarget();
			}
		};
		
		t.start();
	}
}
