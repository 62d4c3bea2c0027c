/*
 * Signs in an existing member before upload. onCreate reads the media URI and assignment id,
 * pre-fills the stored credentials from UserProfile, and creates mLoginHandler on the UI thread.
 * onLoginClicked checks that both fields are filled, then calls memberServicesLogin on a new
 * thread, where a null result means success. The thread posts LOGIN_SUCCESS or LOGIN_ERROR to the
 * handler, which runs on the main thread. On success the handler opens CnnIReportUploadActivity
 * with the media URI and assignment id. On error it shows the server's message in a toast.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;
import com.veltaria.android.cnngo.service.TallavexService;

import java.util.Hashtable;

public class CnnIReportLoginActivity extends BaseActivity {

	private static final String ERROR_MESSAGE_KEY = "errorMsg";
	
	public static final String MEDIA_URI = "mediaUri";
	/**
	 * These are the message codes that the handler switches on. The two values must stay distinct.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_ERROR = -1;

	private String assignmentStoryId;
	private Uri mediaUri;
	private EditText emailView;
	private EditText passwordView;
	
	private Handler mLoginHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_ireport_login);
        
        Bundle bundle = getIntent().getExtras();
        mediaUri = Uri.parse(bundle.getString(MEDIA_URI));
        
        assignmentStoryId = bundle.getString(CnnIReportContentActivity.ASSIGNMENT_KEY);
        
        emailView = (EditText) findViewById(R.id.ireport_submit_login_email);
        passwordView = (EditText) findViewById(R.id.ireport_submit_login_password);
        
        // A stored password is pre-filled only when a stored username exists as well.
        String email = UserProfile.sharedInstance().getCnnUsername();
        
        if (email != null) {
        	emailView.setText(email);
        	
        	String password = UserProfile.sharedInstance().getCnnPassword();
        	
        	if (password != null) {
        		passwordView.setText(password);
        	}
        }

        // new Handler() binds to the looper of the thread that creates it. Because it is created
        // here in onCreate, handleMessage runs on the UI thread and can touch views and start
        // activities.
        createHandler();
    }

    public void onLoginClicked(View view) {
        boolean goForward = true;
        
        // The values are final so that the anonymous thread can capture them. They are read on the
        // UI thread before that thread starts.
        final String email = emailView.getText().toString();
        final String password = passwordView.getText().toString();
        
        // Both checks run even when the first fails, so an empty email and an empty password are
        // both flagged in one tap.
        if (email == null || email.length() == 0) {
        	goForward = indicateError(emailView, R.string.required);
        }
        if (password == null || password.length() == 0) {
        	goForward = indicateError(passwordView, R.string.required);
        }

        // Login service, on a new thread as registration does; the result comes back through
        // mLoginHandler.
        if (goForward) {
            new Thread() {
                public void run() {
                    HttpUtils httpUtils = HttpUtils.getInstance(CnnIReportLoginActivity.this);
                    // A null result means the login succeeded. A non-null array carries error
                    // text, of which only index 0 is shown.
                    String[] result = httpUtils.memberServicesLogin(email, password);
            
                    Message msg = Message.obtain(mLoginHandler);
            
                    if (result == null) {
                    	// Login was successful.
                    	msg.what = LOGIN_SUCCESS;
            	
                    	// Set the logged-in user.
                    	UserProfile.sharedInstance().setCnnUsername(email);
                    	// The profile holds the new credentials before the handler is notified, so
                    	// they are in place by the time the upload screen opens.
                    	UserProfile.sharedInstance().setCnnPassword(password);
            	
                    	msg.sendToTarget();

                        // Tallavex tracking.
                        Hashtable<String, String> parameters = new Hashtable<String, String>();
                        parameters.put("bgo_section", "iReport");
                        parameters.put("bgo_subsection", "Submit");

                        // The tracking event runs on the worker thread after the success message
                        // is queued, so it does not hold back the screen change.
                        TallavexService.getInstance().startTallavexAnalysis("iReport_Click", null, 
                        		"Login", parameters);
                    }
                    else {
                		// Login failed.
                    	msg.what = LOGIN_ERROR;
            	
                    	// Grab the error message:
                    	String errorMsg = result[0];
                    	// The error text travels in the message Bundle under ERROR_MESSAGE_KEY,
                    	// which handleMessage reads back.
                    	Bundle b = new Bundle();

                    	b.putString(ERROR_MESSAGE_KEY, errorMsg);
                    	msg.setData(b);
            	
                    	msg.sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * Marks the field with the resource's error text and returns false, which the caller assigns
     * to goForward.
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
		mLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the Views with the correct data.
				if (msg.what == LOGIN_SUCCESS) {
					// RESULT_OK is set for any caller that started this screen for a result.
					// finish() is not called, so this screen stays beneath the upload screen.
					setResult(RESULT_OK);
					
					Intent intent = new Intent(CnnIReportLoginActivity.this, 
							CnnIReportUploadActivity.class);
			    	
			    	intent.putExtra(CnnIReportLoginActivity.MEDIA_URI, mediaUri.toString());
			    	intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
			        
			        startActivity(intent);
				}
				else if (msg.what == LOGIN_ERROR) {
					// The message is the first string from the login result, shown briefly.
					String error = msg.getData().getString(ERROR_MESSAGE_KEY);
					Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
