/*
 * Lets the user share a story or radio episode to Facebook or Twitter through an editable message
 * form, or sends email sharing straight to a mail chooser. Callers use the static
 * startSharingActivity overloads, which put the share type, title and item into the launch intent.
 * onCreate reads these back, or reads them from saved state, and onResume runs the Facebook or
 * Twitter setup each time the screen returns, logging in first when there is no session. Once a
 * session exists the form appears with a prefilled, length-limited message. The post button passes
 * the text to a background AsyncTask that posts, toasts the outcome, sets RESULT_OK and finishes.
 * The login, post and logout helpers share the _facebook client, the _dialog progress dialog and
 * the _messageFilled flag.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.radio.RadioEpisode;
import com.veltaria.android.cnngo.utils.Bitly;
import com.veltaria.android.cnngo.utils.UIUtils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lanvenix.facebook.SessionStore;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.twitter.Twitter;
import com.lanvenix.twitter.TwitterException;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity controller for Sharing story with Facebook and Twitter.
 * 
 */
public class SharingActivity extends BaseActivity {
	
    /**
     * Request code handed to Facebook.authorize and matched in onActivityResult, so only that
     * result is forwarded to the Facebook client to complete the login.
     */
    private static final int FACEBOOK_ACTIVITY_CODE = 200;
    
	// Twitter app identification.
	public static final String TWITTER_URI = "cnnsharing://twitter";
	public static final String TWITTER_API_KEY = "YOUR_TWITTER_API_KEY";
	
	public static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	// Facebook app identification.
	private static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";
	
	private static final String FACEBOOK_APP_KEY = "YOUR_FACEBOOK_APP_KEY";
	
	/**
	 * Permissions requested during authorize; the feed post sent by FacebookPostTask needs the
	 * publishing one.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = {"publish_stream", "offline_access"};
	
	/**
	 * Bundle keys shared by the launch intent and onSaveInstanceState, so onCreate can read either
	 * source with the same names.
	 */
	private static final String STORY_DATA_KEY = "story_data";
	
	private static final String RADIO_EPISODE_KEY = "radio_episode_data";
	
	private static final String SHARE_TYPE_TITLE_KEY = "share_type_title";
	
	private static final String SHARE_TYPE_KEY = "share_type";
	
	/**
	 * Extra key under which onError returns the Facebook dialog error text to the caller, together
	 * with RESULT_FIRST_USER.
	 */
	private static final String ERROR_MSG = "errorMsg";

	private static final String EMAIL_MIME = "message/rfc822";

	/**
	 * Share types passed by callers; only Facebook and Twitter open this screen, while email goes
	 * straight to a mail chooser.
	 */
	public static final int SHARE_TYPE_FACEBOOK = 0;
	
	public static final int SHARE_TYPE_TWITTER = 1;
	
	public static final int SHARE_TYPE_EMAIL = 2;
	
	/**
	 * Request codes the caller gets back in its onActivityResult, so it can tell a Facebook share
	 * from a Twitter share.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 125;
	
	public static final int REQUEST_CODE_TWITTER = 126;
    
    /**
     * Upper bounds for the message, enforced by an InputFilter.LengthFilter and also used by
     * SharingTextWatcher for the remaining-characters count.
     */
    private static final int MAX_FACEBOOK_LENGTH = 420;
    
	private static final int MAX_TWITTER_LENGTH = 140;
	
	private static final String SHARE_TAG = "CnnSharing";
	
	/**
	 * Item being shared; each launch overload sets one of the two, and the story wins when a
	 * message or post is built.
	 */
	private RadioEpisode mCurrentEpisode;
	
	private Story mCurrentStory;
	
	private String _selectionText;
	
	private int mShareType;
	
	// Facebook specific fields.
	private Facebook _facebook;
	
	// Sharing view fields.
	private View _loginHeadingView;

    private TextView _loginUserView;

    private View _characterLabelView;

    private TextView _remainingCharactersView;

    private EditText _textView;
    
	private View _postButtonView;
	
	private ProgressDialog _dialog;
	
	/**
	 * Allows one automatic Twitter login per setup cycle: setupTwitter clears it before starting
	 * the login, and TwitterLogoutOnClickListener sets it again.
	 */
	private boolean _loginToTwitter = true;
	
	/**
	 * Set once the message has been filled in, so a later resume keeps the user's text.
	 * hideViews clears it again.
	 */
	private boolean _messageFilled = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.activity_sharing);

        // If there is a previous state, use that.
        Bundle args;
        
        // Saved state takes priority over the intent, so a recreated activity keeps the same type
        // and item.
        if (savedInstanceState != null) {
        	args = savedInstanceState;
        } else {
        	args = this.getIntent().getExtras();
        }
        
        // mShareType must be read before SharingTextWatcher is constructed below, because its
        // constructor picks the character limit from it.
        mShareType = args.getInt(SHARE_TYPE_KEY);
        _selectionText = args.getString(SHARE_TYPE_TITLE_KEY);
        mCurrentStory = args.getParcelable(STORY_DATA_KEY);
        mCurrentEpisode = args.getParcelable(RADIO_EPISODE_KEY);
        
        ((TextView) findViewById(R.id.share_title)).setText(_selectionText);
        
        // Initialize some of the common fields.
        _loginHeadingView = findViewById(R.id.sharingLoginHeading);
        _loginUserView = ((TextView) findViewById(R.id.sharingLoginUser));
        _characterLabelView = findViewById(R.id.sharingCharacterLabel);
        _remainingCharactersView = ((TextView) findViewById(R.id.sharingCharacterCount));
        _textView = (EditText) findViewById(R.id.sharingMessage);

        _postButtonView = findViewById(R.id.sharingPostButton);
        
        // Register custom listeners
        _textView.addTextChangedListener(new SharingTextWatcher());
        
        // Initialize the Twitter helper.
        Twitter.initialize(this, TWITTER_API_KEY, TWITTER_SECRET, TWITTER_URI);
        
        // Register the post button click behaviour for Facebook or Twitter.
        switch (mShareType) {
        // Only the click listener is attached here; login and view setup wait for onResume.
        case SHARE_TYPE_FACEBOOK:
        	createFacebook();
        	break;
        case SHARE_TYPE_TWITTER:
        	createTwitter();
        	break;
    	default:
    		break;
        }
    }
	
    @Override
	public void onResume() {
		super.onResume();
		// Setup runs on every resume, not only the first, so coming back from a login screen
		// re-checks the session and shows the form; an email or unknown type does nothing.
		switch (mShareType) {
        case SHARE_TYPE_FACEBOOK:
        	setupFacebook();
        	break;
        case SHARE_TYPE_TWITTER:
        	setupTwitter();
        	break;
    	default:
    		break;
        }
	}

	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Mirrors the keys onCreate reads; the message text and _messageFilled are not saved here.
    	outState.putInt(SHARE_TYPE_KEY, mShareType);
    	outState.putString(SHARE_TYPE_TITLE_KEY, _selectionText);
    	outState.putParcelable(STORY_DATA_KEY, mCurrentStory);
    	outState.putParcelable(RADIO_EPISODE_KEY, mCurrentEpisode);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Passes the login result to the Facebook client so it can finish authorization and report
        // to FacebookLoginDialogListener; other request codes are ignored.
        if (requestCode == FACEBOOK_ACTIVITY_CODE) {
        	 _facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    /**
     * Used after a logout, so the form stays hidden until the next successful setup calls
     * showViews.
     */
    private void hideViews() {
    	_loginHeadingView.setVisibility(View.INVISIBLE);
    	_loginUserView.setVisibility(View.INVISIBLE);
    	_characterLabelView.setVisibility(View.INVISIBLE);
    	_remainingCharactersView.setVisibility(View.INVISIBLE);
        _textView.setVisibility(View.INVISIBLE);
    	_postButtonView.setVisibility(View.INVISIBLE);
    	_messageFilled = false;
    	
    }
    
    /**
     * Counterpart to hideViews, called last by both view setups once the name, filter and text are
     * in place.
     */
    private void showViews() {
    	_loginHeadingView.setVisibility(View.VISIBLE);
    	_loginUserView.setVisibility(View.VISIBLE);
    	_characterLabelView.setVisibility(View.VISIBLE);
    	_remainingCharactersView.setVisibility(View.VISIBLE);
        _textView.setVisibility(View.VISIBLE);
    	_postButtonView.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Creates the Facebook post button click listener.
     */
    private void createFacebook() { 
    	_postButtonView.setOnClickListener(new FacebookPostOnClickListener());
	}
    
    /**
     * Restores the Facebook session, or starts the login if it is not valid.
     */
    private void setupFacebook() {
        // The client is created once and reused across resumes; SessionStore.restore then loads
        // any saved token into it before validity is checked.
        if (_facebook == null) {
        	_facebook = new Facebook(FACEBOOK_APP_ID);
        }
        
        SessionStore.restore(_facebook, this);
        
        // Create facebook session if needed.
        if (_facebook.isSessionValid()) {
            this.setupFacebookView();
        } else {
            // Its outcome comes back through onActivityResult with FACEBOOK_ACTIVITY_CODE and ends
            // in FacebookLoginDialogListener.
            _facebook.authorize(this, FACEBOOK_PERMISSIONS, FACEBOOK_ACTIVITY_CODE, new FacebookLoginDialogListener());
        }
    }
    
    private void setupFacebookView() {
    	// Update the facebook user's name
    	String username = SessionStore.getUsername(this);
        _loginUserView.setText(username);

        // Replacing the filter array drops any earlier filter, so the field is capped at exactly
        // 420 characters.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(MAX_FACEBOOK_LENGTH);
        _textView.setFilters(fArray);
        // Facebook starts with an empty message and the cursor at 0, written only on the first
        // fill so that a later resume keeps the user's text.
        if (!_messageFilled) {
            _textView.setText("");
            _textView.setSelection(0);
            _messageFilled = true;
        }
        
        // Show the sharing views.
        this.showViews();
    }
    
    /**
     * Creates the Twitter click listener.
     */
    private void createTwitter() {
    	_postButtonView.setOnClickListener(new TwitterPostOnClickListener());
    }
    
    /**
     * Shows the Twitter views if configured, otherwise starts the login once.
     */
    private void setupTwitter() {
    	if (Log.isLoggable(SHARE_TAG, Log.DEBUG)) {
    		Log.d(SHARE_TAG, "SETTING UP TWITTER CONFIGURED? " + Twitter.isConfigured(this));
    	}
    	
        // Example: on the first resume with no saved account, the login starts and _loginToTwitter
        // is cleared; when the login returns and onResume runs again, a configured account shows
        // the form and an unconfigured one reaches the finish branch below.
        if (Twitter.isConfigured(this)) {
            setupTwitterView();
        } else if (_loginToTwitter) {
        	try {
        		// Guard the login from running more than once.
        		_loginToTwitter = false;
        		Twitter.startLogin(this);
        	} catch (TwitterException e) {
        		// A failed start leaves _loginToTwitter false, so any later resume without an
        		// account finishes the activity.
        		this.showToast(this, e.getLocalizedMessage());
			}
        }
        // The login failed, finish the activity.
        else {
        	this.finish();
        }
    }
    
    /**
     * Fills the message with a short link and the title of the shared item.
     */
    private void setupTwitterView() {
    	String username = Twitter.getTwitterName(this);
    	_loginUserView.setText(username);

    	Resources res = this.getResources();
        
        String storyStr = "";
        // Attribution handle added at the end of the message; the international region adds an "i"
        // suffix to it.
        String via = "@cnn";
        
        if (UserProfile.sharedInstance().getCurrentRegion() == Region.INTERNATIONAL) {
        	via += "i";
        }
        
        if (this.mCurrentStory != null) {
        	String shortURL = null;
        	// Any shortening failure is swallowed so the message can still be built from the title
        	// alone. Example: with short link S and headline H, storyStr becomes "S H (from
        	// <via>)"; without a link it is "H (from <via>)".
        	try {
				URL url = new URL("http://cnn.com" + mCurrentStory.getUrl());
				shortURL = Bitly.getShortURL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
        	if (shortURL != null) {
        		storyStr += shortURL + " ";
        	}
        	storyStr += mCurrentStory.getHeadline() + " (from " + via + ")";
        } else if (this.mCurrentEpisode != null) {
        	String shortURL = null;
        	try {
				URL url = new URL("http://cnn.com" + mCurrentEpisode.getMediaUrl());
				shortURL = Bitly.getShortURL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (shortURL != null) {
				storyStr += shortURL + " ";
			}
			storyStr += mCurrentEpisode.getTitle() + " (from " + via + ")";
        }
        
        // Only the first fill writes the text, so resuming after the login screen keeps any edits.
        if (!_messageFilled) {
            _textView.setText(storyStr);
        }

        // The Twitter filter replaces any earlier one and caps the field at 140 characters.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(MAX_TWITTER_LENGTH);
        _textView.setFilters(fArray);
        // The cursor goes to the end of the prefilled text, for example to position 30 for a
        // 30-character message, so the user types after the link and title.
        if (!_messageFilled) {
            _textView.setSelection(storyStr.length());
            _messageFilled = true;
        }
        
        // Show the sharing views.
        this.showViews();
    }
    
    /**
     * Starts the sharing activity for a story, or the email chooser for the
     * email share type. The calling activity receives the result.
     */
    public static void startSharingActivity(Activity callingActivity,
    								 		Story story,
    								 		int shareType) {
    	
    	// Without a connection nothing is started, and the caller gets no result.
    	if (HttpUtil.isConnected(callingActivity)) {
			// Email never opens this activity; the helper builds the mail itself and shows a
			// chooser.
			if (shareType == SHARE_TYPE_EMAIL) {
				startEmailActivity(callingActivity,
								   story);
			} else {
				String shareTypeStr;
				int requestCode;
				// Any type other than Facebook, including unknown values, gets the Twitter title
				// and request code.
				if (shareType == SHARE_TYPE_FACEBOOK) {
					shareTypeStr = "Facebook";
					requestCode = REQUEST_CODE_FACEBOOK;
				} else {
					shareTypeStr = "Twitter";
					requestCode = REQUEST_CODE_TWITTER;
				}
		    	
		    	Intent intent = new Intent(callingActivity, SharingActivity.class);
		    	
		    	intent.putExtra(SharingActivity.SHARE_TYPE_TITLE_KEY, shareTypeStr);
		    	intent.putExtra(SharingActivity.SHARE_TYPE_KEY, shareType);
		    	intent.putExtra(SharingActivity.STORY_DATA_KEY, story);
		    	
				callingActivity.startActivityForResult(intent, requestCode);
			}
		}
    }
    
    public static void startSharingActivity(Activity callingActivity, RadioEpisode episode, int shareType) {
		// This overload starts without a connectivity check.
		if (shareType == SHARE_TYPE_EMAIL) {
			startEmailActivity(callingActivity,
							   episode);
		} else {
			String shareTypeStr;
			int requestCode;
			if (shareType == SHARE_TYPE_FACEBOOK) {
				shareTypeStr = "Facebook";
				requestCode = REQUEST_CODE_FACEBOOK;
			} else {
				shareTypeStr = "Twitter";
				requestCode = REQUEST_CODE_TWITTER;
			}
	    	
	    	Intent intent = new Intent(callingActivity, SharingActivity.class);
	    	
	    	intent.putExtra(SharingActivity.SHARE_TYPE_TITLE_KEY, shareTypeStr);
	    	intent.putExtra(SharingActivity.SHARE_TYPE_KEY, shareType);
	    	intent.putExtra(SharingActivity.RADIO_EPISODE_KEY, episode);
	    	
			callingActivity.startActivityForResult(intent, requestCode);
		}
    }
    
    private static void startEmailActivity(Activity callingActivity,
    									   RadioEpisode episode) {
    	
    	// Setup the subject and text of the email.
    	Resources res = callingActivity.getResources();
    	// The body is the shared message resource, then the title and the short link on separate
    	// lines; the link line stays empty when shortening fails.
    	String text = res.getString(R.string.sharingEmailMsg);
    	String subject = episode.getTitle();
    	
    	String shortURL = null;
    	try {
			// Email links to the episode's show URL, while the Twitter and Facebook paths use its
			// media URL.
			URL url = new URL("http://www.cnn.com" + episode.getShowUrl());
			shortURL = Bitly.getShortURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	text += "\n";
    	text += subject;
    	text += "\n";
    	if (shortURL != null) {
    		text += shortURL;
    	}
    	
    	UIUtils.sendEmail(callingActivity, null, subject, text, res.getString(R.string.email_popup_title));
    }
    
    /**
     * 
     * @param callingActivity
     * @param story
     */
    private static void startEmailActivity(Activity callingActivity,
    									   Story story) {
    	
    	// Setup the subject and text of the email.
    	Resources res = callingActivity.getResources();
    	String text = res.getString(R.string.sharingEmailMsg);
    	String subject = story.getHeadline();
    	
    	String shortURL = null;
    	try {
			// A null story URL falls back to the site root instead of a path ending in "null".
			URL url = new URL("http://www.cnn.com" + (story.getUrl() == null ? "" : story.getUrl()));
			shortURL = Bitly.getShortURL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	text += "\n";
    	text += subject;
    	text += "\n";
    	if (shortURL != null) {
    		text += shortURL;
    	}
    	
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(EMAIL_MIME);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		UIUtils.sendEmail(callingActivity, null, subject, text, res.getString(R.string.email_popup_title));
    }
    
    /**
     * Helper method to show a Toast message.
     * @param context - Context for the message.
     * @param message - Message to show to the user.
     */
    private static void showToast(Context context, String message) {
    	Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Centers the toast on screen instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Listens for Facebook login results.
     */
    final class FacebookLoginDialogListener implements Facebook.DialogListener {
        /**
         * The session is saved before the name lookup, so the token is kept even if the lookup
         * fails.
         */
        public void onComplete(Bundle values) {
            if (_facebook.isSessionValid()) {
            	SessionStore.save(_facebook, SharingActivity.this);
            	
                // We now have a valid access token. Use this token to fetch the
                // user's information. Then we can update our views.
                try {
                	// A failed "me" request or JSON parse is only logged; the form still appears,
                	// showing whatever name SessionStore already held.
                	JSONObject json;
                	String user = _facebook.request("me");
					json = new JSONObject(user);
					String username = (String) json.get("name");
					SessionStore.setUsername(username, SharingActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
                
				setupFacebookView();
            } else {
            	// Completing without a valid session closes the screen.
            	SharingActivity.this.finish();
            }
        }

        public void onFacebookError(FacebookError e) {
            Log.e(SHARE_TAG, e.getMessage());
            SharingActivity.this.finish();
        }

        public void onError(DialogError e) {
        	String errorMsg = e.getMessage();
            Log.e(SHARE_TAG, errorMsg);
            
            // Return the error message to the calling class.
            Intent data = SharingActivity.this.getIntent();
            data.putExtra(ERROR_MSG, errorMsg);
            SharingActivity.this.setResult(Activity.RESULT_FIRST_USER, data);
            SharingActivity.this.finish();
        }

        /**
         * No result is set, so the caller receives RESULT_CANCELED.
         */
        public void onCancel() {
        	SharingActivity.this.finish();
        }
    }
    
    /**
     * Listens for Facebook logout requests.
     */
    final class FacebookLogoutOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Shows a cancelable progress dialog while the logout runs off the UI thread.
			_dialog = ProgressDialog.show(v.getContext(),
										  null,
                					      SharingActivity.this.getResources().getString(R.string.sharingLoggingOut));
			_dialog.setCancelable(true);
			
			FacebookLogoutTask logoutTask = new FacebookLogoutTask();
        	logoutTask.execute();
		}
    }
    
    /**
     * Logs out of Facebook in the background and then restarts the setup.
     */
    final class FacebookLogoutTask extends AsyncTask<Void, Void, String> {

    	protected String doInBackground(Void... voids) {
    		String response = "";
    		try {
				// A thrown logout error leaves the response empty, which onPostExecute treats as a
				// failed logout.
				response = _facebook.logout(SharingActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        
	        // Only the exact response "true" counts as logged out; the stored token and name are
	        // then cleared and the form is hidden, which also resets _messageFilled.
	        if ("true".equals(result)) {
	        	// Clear out the facebook session and username
	        	SessionStore.clear(SharingActivity.this);
	        	
	        	SharingActivity.this.hideViews();
	        }
	        
	        // Dismiss the dialog.
	        _dialog.dismiss();
	        
	        // Runs in both cases: after a logout it finds no session and opens the login again;
	        // otherwise the form is redrawn with the still-valid session.
	        SharingActivity.this.setupFacebook();
	    }
	}
    
    /**
     * Listens for Facebook post requests.
     */
    final class FacebookPostOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Offline clicks do nothing; unlike Twitter, an empty message is still posted.
			if (HttpUtil.isConnected(v.getContext())) {
				String msg = _textView.getText().toString();
				
				Bundle params = new Bundle();
		        // The token is sent with the message; a story link gets the site prefix, while an
		        // episode's media URL is sent as given.
		        params.putString("access_token", _facebook.getAccessToken());
	            params.putString("message", msg);
	            
	            
				if (mCurrentStory != null) {
					String link = mCurrentStory.getUrl();
					String image = mCurrentStory.getHeroImageUrl();
					if (link != null) {
						params.putString("link", "http://www.cnn.com" + mCurrentStory.getUrl());
					}
					
					if (image != null) {
						params.putString("picture", image);
					}
				} else if (mCurrentEpisode != null) {
					String link = mCurrentEpisode.getMediaUrl();
					String image = mCurrentEpisode.getImageUrl();
					
					params.putString("link", link);
					params.putString("description", mCurrentEpisode.getDescription());
					if (image != null) {
						params.putString("picture", image);
					}
				}
	            
				// Kept in _dialog so the task's onPostExecute can dismiss it.
				_dialog = ProgressDialog.show(v.getContext(),
											  null,
											  SharingActivity.this.getResources().getString(R.string.sharingPostingMessage));
				_dialog.setCancelable(true);
				
				FacebookPostTask postTask = new FacebookPostTask();
	        	postTask.execute(params);
			}
		}
    }
    
    /**
     * Posts to the user's Facebook feed and returns the message to show.
     */
    final class FacebookPostTask extends AsyncTask<Bundle, Void, String> {
    	
    	protected String doInBackground(Bundle... params) {
    		String result;
			try {
				// Network call runs in doInBackground, off the UI thread.
				String body = _facebook.request("me/feed", params[0], "POST");
				
				JSONTokener tokener = new JSONTokener(body);
				JSONObject jsonObj = (JSONObject) tokener.nextValue();
				
				// A response without "id" throws and lands in the catch, so a missing id and an
				// empty id both give the failure message.
				String responseId = jsonObj.getString("id");
				
				if ((responseId == null) || (responseId.length() == 0)) {
					result = SharingActivity.this.getResources().getString(R.string.sharingPostFailed);
				} else {
					result = SharingActivity.this.getResources().getString(R.string.sharingPostSuccessful);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = SharingActivity.this.getResources().getString(R.string.sharingPostFailed);
			}
			
			return result;
		}

		protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        
	        // Dismiss the dialog.
	        _dialog.dismiss();
	        
	        SharingActivity.showToast(SharingActivity.this, result);
	        
	        // Return the RESULT_OK result code.
	        SharingActivity.this.setResult(RESULT_OK);
	        SharingActivity.this.finish();
	    }
	}
    
    /**
     * Shows the number of characters left for the message.
     */
    final class SharingTextWatcher implements TextWatcher {

        int maxChars = 0;
    	
    	public SharingTextWatcher() {
			// The limit is fixed at construction from mShareType; any type other than Facebook
			// uses the Twitter limit.
			maxChars = mShareType == SHARE_TYPE_FACEBOOK ? MAX_FACEBOOK_LENGTH : MAX_TWITTER_LENGTH;
		}
    	
		public void afterTextChanged(Editable s) {
			// Example: 100 characters typed on Twitter shows 40.
			_remainingCharactersView.setText(Integer.toString(maxChars - s.length()));
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing.
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Do nothing.
		}
    }
    
    /**
     * Removes the Twitter sign in information, deletes sign in information 
     * from preferences and shows the Twitter sharing outlet.
     */
    final class TwitterLogoutOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Removes every entry in the setup_twitter preferences file.
			SharedPreferences preferences = SharingActivity.this.getSharedPreferences("setup_twitter", 
    																				  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            
            SharingActivity.this.hideViews();
            
            // Setting the flag again before setupTwitter lets it start a fresh login instead of
            // finishing the activity.
            _loginToTwitter = true;
            SharingActivity.this.setupTwitter();
		}
	}
    
    /**
     * Listens for Twitter post requests.
     */
    final class TwitterPostOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (HttpUtil.isConnected(v.getContext())) {
				String msg = _textView.getText().toString();
				
				// Blank or whitespace-only text is refused with a toast and no dialog.
				if ((msg == null) || (msg.trim().length() == 0)) {
					SharingActivity.this.showToast(SharingActivity.this, 
												   SharingActivity.this.getResources().getString(R.string.sharingEmptyMessage));
				} else {
					// Start progress indicator.
					_dialog = ProgressDialog.show(v.getContext(),
												  null,
												  SharingActivity.this.getResources().getString(R.string.sharingPostingMessage));
					_dialog.setCancelable(true);
					
					TwitterPostTask twitterTask = new TwitterPostTask();
					twitterTask.execute(msg);
				}
			}
		}
	}
    
    /**
     * Sends the tweet and returns the message to show.
     */
    final class TwitterPostTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String result;
			try {
				// Only TwitterException is caught; its localized message becomes the toast text.
				Twitter.tweet(params[0], SharingActivity.this);
				result = SharingActivity.this.getResources().getString(R.string.sharingPostSuccessful);
			} catch (TwitterException e) {
				e.printStackTrace();
				result = e.getLocalizedMessage();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Stop the progress indicator.
			_dialog.dismiss();
			
			SharingActivity.showToast(SharingActivity.this, result);
			
			// Return the RESULT_OK result code.
			SharingActivity.this.setResult(RESULT_OK);
			SharingActivity.this.finish();
		}
	}
}
