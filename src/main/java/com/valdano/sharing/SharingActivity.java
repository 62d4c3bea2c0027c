/*
 * Lets the user edit and post a share message to Facebook or Twitter, chosen by the share type
 * extra in the launching Intent. onCreate reads the extras and wires up the views. onResume then
 * restores or starts the login for the chosen service and, once logged in, fills the message box
 * and reveals the content view. The post button hands the text to FacebookPostTask or
 * TwitterPostTask, and the activity finishes with RESULT_OK when the task ends; login failures and
 * cancels finish it with RESULT_CANCELED.
 */
package com.valdano.sharing;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valdano.ad.R;
import com.lanvenix.facebook.SessionStore;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.twitter.Twitter;
import com.lanvenix.twitter.TwitterException;

public class SharingActivity extends Activity {    
	public static final String SHARE_TAG = "Sharing";
	public static final String SHARE_OBJECT = "share_object";
	public static final String SHARE_TYPE_KEY = "share_type";
	public static final String SHARE_TYPE_TITLE_KEY = "share_type_title";
	
	/**
	 * ShareUtil passes one of these to startActivityForResult, so the caller's onActivityResult
	 * receives it back with this activity's result.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 125;
	public static final int REQUEST_CODE_TWITTER = 126;
	
	/**
	 * Each limit is applied both as an InputFilter on the message box and as the base of the
	 * remaining count shown by SharingTextWatcher.
	 */
	private static final int MAX_TWITTER_LENGTH = 140;
	private static final int MAX_FACEBOOK_LENGTH = 420;
	
	/**
	 * Extra key under which a Facebook dialog error message is returned to the caller in the
	 * result Intent.
	 */
	private static final String ERROR_MSG = "errorMsg";
	
	private TextView _loginUserView;
	private TextView _remainingCharactersView;
	private EditText _textView;
	private View _contentView;
	/**
	 * Set once the message view has been filled and shown; while it is true, onResume skips setup.
	 */
	private boolean _viewReady = false;
	private String _selectionText;
	
	/**
	 * Allows only one Twitter login attempt. After it, a resume that still finds Twitter
	 * unconfigured cancels and finishes instead of starting login again.
	 */
	private boolean _loginToTwitter = true;
	
	private ProgressDialog _dialog;
	
	private Facebook _facebook;
	
	protected ShareObject mShareObject;
	private ShareType mShareType;	
	
	private View _postButtonView;
	
	private String TWITTER_URI;
    private String TWITTER_SECRET;
    private String TWITTER_API_KEY;
    private String FACEBOOK_APP_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TWITTER_URI = getResources().getString(R.string.twitter_uri);
        TWITTER_SECRET = getResources().getString(R.string.twitter_secret);
        TWITTER_API_KEY = getResources().getString(R.string.twitter_api_key);
        FACEBOOK_APP_ID = getResources().getString(R.string.facebook_app_id);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Bind Activity
		setContentView(R.layout.activity_sharing);
		
		Bundle myData = this.getIntent().getExtras();
		// valueOf throws if the extra is absent or is not a constant name, so callers must set it
		// as ShareUtil does with shareType.name().
		mShareType = ShareType.valueOf(myData.getString(SHARE_TYPE_KEY));
		_selectionText = myData.getString(SHARE_TYPE_TITLE_KEY);
		mShareObject = (ShareObject) myData.getParcelable(SHARE_OBJECT);

        TextView shareTitle = (TextView) findViewById(R.id.share_title);
        shareTitle.setText(_selectionText);

		_contentView = findViewById(R.id.share_view_holder);
		_loginUserView = (TextView)findViewById(R.id.sharingLoginUser);
		_remainingCharactersView = (TextView)findViewById(R.id.sharingCharacterCount);
		_textView = (EditText)findViewById(R.id.sharingMessage);
		_postButtonView = findViewById(R.id.sharingPostButton);
		// The watcher reads mShareType in its constructor, so it must be created after mShareType
		// is set above.
		_textView.addTextChangedListener(new SharingTextWatcher());
		
		// Runs in onCreate, so it precedes the Twitter calls that setupTwitter makes from
		// onResume.
		Twitter.initialize(this, TWITTER_API_KEY, TWITTER_SECRET, TWITTER_URI);
		
		_postButtonView.setOnClickListener(new PostOnClickListener());
	}	
	
	@Override
	public void onResume() {
		super.onResume();
			
		// Setup runs on each resume until the view is shown, so returning from a login screen
		// checks the login state again.
		if (_viewReady) {
			return;
		}
		// EMAIL needs no setup here, because ShareUtil sends email itself and opens this activity
		// only for Facebook and Twitter.
		switch(mShareType) {
		case FACEBOOK: setupFacebook();
			break;
		case TWITTER: setupTwitter();
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the login activity's result to the Facebook object created in setupFacebook.
        _facebook.authorizeCallback(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }	
	
	private void setupFacebook() {
		
		if ( _facebook == null ) {
		    _facebook = new Facebook(FACEBOOK_APP_ID);
		}	
		
		// A stored session, if any, is loaded first, so a returning user skips the login dialog.
		SessionStore.restore(_facebook, SharingActivity.this);
		
		if ( _facebook.isSessionValid() ) {
		    setupFacebookView();
        } else {
        	// Login completes later, and FacebookLoginListener then either shows the view or
        	// finishes the activity.
        	_facebook.authorize(SharingActivity.this, getResources().getStringArray(R.array.facebook_permissions), new FacebookLoginListener(_facebook, this));
        }
	}	
	
	private void setupFacebookView() {
	    _loginUserView.setText(SessionStore.getUsername(SharingActivity.this));
	    _viewReady = true;
        // The default message is set before the length filter, so the filter limits later edits
        // and does not cut this text.
        _textView.setText(mShareObject.getDefaultFacebookMessage());
        
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(MAX_FACEBOOK_LENGTH);
        _textView.getText().setFilters(filterArray);
        
        _contentView.setVisibility(View.VISIBLE);
	}
	
	private void setupTwitter() {
		if (Twitter.isConfigured(this)) {
        	setupTwitterView();  
        } else if (_loginToTwitter) {
        	try {
        		// Cleared before login starts. When the user returns, onResume runs setupTwitter
        		// again and finishes instead of looping if login did not complete.
        		_loginToTwitter = false;
        		Twitter.startLogin(this);
        	} catch (TwitterException te) {
        		ShareUtil.showToast(this, te.getLocalizedMessage());
        	}
		} else {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}			
	}	
	
	private void setupTwitterView() {
		_loginUserView.setText(Twitter.getTwitterName(SharingActivity.this));
		
		// getTwitterMessage runs in doInBackground below; this dialog covers that wait and is
		// dismissed in onPostExecute.
		final Dialog dialog = ProgressDialog.show(SharingActivity.this, null, "Loading...");
		dialog.setCancelable(true);
		
		AsyncTask<Void, Void, String> render = new AsyncTask<Void, Void, String>() {
			// Written on the worker thread and read in onPostExecute, which AsyncTask runs after
			// doInBackground returns.
			private boolean error = false;

			@Override
			protected String doInBackground(Void... params) {
				String twitterMessage = null;
				
				try {
					twitterMessage = mShareObject.getTwitterMessage();
				} catch (Exception e) {
					e.printStackTrace();
					error = true;
				}

				return twitterMessage;
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				
				if (error) {
					Toast.makeText(SharingActivity.this, "Error trying to create twitter message", Toast.LENGTH_SHORT).show();
					SharingActivity.this.finish();
				} else {
	                _textView.setText(result);
	                InputFilter[] filterArray = new InputFilter[1];
			        filterArray[0] = new InputFilter.LengthFilter(MAX_TWITTER_LENGTH);
			        _textView.getText().setFilters(filterArray);
			        // Places the cursor after the loaded tweet text.
			        _textView.setSelection(result.length());
			        _viewReady = true;
	                _contentView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		render.execute();		
	}
	
	/**
	 * Extends the base login handling so each outcome also settles this activity: a valid session
	 * shows the view, while an error, an invalid session or a cancel finishes with
	 * RESULT_CANCELED.
	 */
	final class FacebookLoginListener extends FacebookLoginDialogListener {
		public FacebookLoginListener(Facebook facebook, Context context) {
			super(facebook, context);
		}

		@Override
		public void onComplete(Bundle values) {
			// The base call saves the session and the username first, so setupFacebookView can
			// show the stored name.
			super.onComplete(values);
			
			if ( facebook.isSessionValid() ) {
                setupFacebookView();
             } else {
            	 SharingActivity.this.setResult(RESULT_CANCELED);
            	 SharingActivity.this.finish();
             }
		}
		
		@Override
		public void onFacebookError(FacebookError error) {
			super.onFacebookError(error);
			SharingActivity.this.setResult(RESULT_CANCELED);
			SharingActivity.this.finish();
		}
		
		@Override
		public void onError(DialogError error) {
			super.onError(error);
			Intent intent = SharingActivity.this.getIntent();
			// The launching Intent is reused as the result data and carries the dialog error under
			// ERROR_MSG.
			intent.putExtra(ERROR_MSG, error.getMessage());
			SharingActivity.this.setResult(RESULT_CANCELED, intent);
			SharingActivity.this.finish();
		}
		
		@Override
		public void onCancel() {
			SharingActivity.this.setResult(RESULT_CANCELED);
            SharingActivity.this.finish();
		}
	}
	
	final class SharingTextWatcher implements TextWatcher {
		int maxChars = 0;
		
		public SharingTextWatcher() {
            // Every type other than FACEBOOK uses the Twitter limit.
            maxChars = mShareType == ShareType.FACEBOOK ? MAX_FACEBOOK_LENGTH : MAX_TWITTER_LENGTH;
        }		
				
		@Override
		public void afterTextChanged(Editable s) {
			// Shows the limit minus the current length; for example, a limit of 420 with 15
			// characters typed shows 405.
			_remainingCharactersView.setText(Integer.toString(maxChars - s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
	
	final class PostOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// With no connection the click does nothing.
			if (HttpUtil.isConnected(v.getContext())) {
				String message = _textView.getText().toString();
				
				// Only Twitter rejects an empty or blank message; a Facebook post also sends the
				// share object's parameters.
				if(mShareType == ShareType.TWITTER && (message == null || message.trim().length() == 0)) {
					ShareUtil.showToast(SharingActivity.this, getResources().getString(R.string.sharingEmptyMessage));					
				} else {
					// Kept in a field so the anonymous task subclasses below can dismiss it when
					// posting ends.
					_dialog = ProgressDialog.show(v.getContext(), null, getResources().getString(R.string.sharingPostingMessage));
					_dialog.setCancelable(true);					
					
					if(mShareType == ShareType.FACEBOOK) {
						// Keeps the base toast through super, then dismisses the dialog and
						// returns RESULT_OK whatever the post's outcome, since the result string
						// is not inspected.
						new FacebookPostTask(v.getContext(), _facebook, message) {
							@Override
				    		protected void onPostExecute(String result) {
								super.onPostExecute(result);
								_dialog.dismiss();
								SharingActivity.this.setResult(RESULT_OK);
								SharingActivity.this.finish();
							}
						}.execute(mShareObject.getFacebookParameters());
					}
					
					if(mShareType == ShareType.TWITTER) {
						// Ends the same way as the Facebook branch: RESULT_OK is returned even
						// when the tweet failed.
						new TwitterPostTask(v.getContext()) {
							@Override
				    		protected void onPostExecute(String result) {
								super.onPostExecute(result);
								_dialog.dismiss();
								SharingActivity.this.setResult(RESULT_OK);
								SharingActivity.this.finish();
							}							
						}.execute(message);
					}
				}
			}
		}		
	}	
}
