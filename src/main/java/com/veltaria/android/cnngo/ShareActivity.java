/*
 * Posts a story to Facebook or Twitter from one screen whose layout depends on the share type read
 * in preLocalData. preRemoteData then swaps in a shortened link in the background and, for
 * Facebook, loads the story image. onResume offers sign-in, and the right header button runs post
 * on a server task that reports through a toast and closes the screen on success. The link field
 * is read when the post runs, so a short link that arrives later is not used.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lanvenix.facebook.SessionStore;
import com.lanvenix.twitter.Twitter;
import com.lanvenix.twitter.TwitterException;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;
import com.veltaria.android.cnngo.utils.AsyncSilentTask;
import com.veltaria.android.cnngo.utils.Bitly;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Shares the Item of the "key_item" extra on Facebook ("key_share_time" 1) or Twitter (2): the
 * user signs in when needed, adds a comment, and the right button posts it with the story's
 * link.
 */
public class ShareActivity extends BaseActivity {

	/**
	 * Values of the share type extra; an intent without that extra gets Facebook.
	 */
	private static final int SHARE_FACEBOOK = 1;
	private static final int SHARE_TWITTER = 2;
	/**
	 * Request code passed to facebook.authorize and matched in onActivityResult to hand the result
	 * back to the SDK.
	 */
	private static final int FACEBOOK_ACTIVITY_CODE = 200;
	/**
	 * Starting point of the count that updateWords shows.
	 */
	private static final int MAX_TWITTER_LENGTH = 140;

	private int shareType;
	private Item item;
	private Facebook facebook;
	private EditText commentET;
	private TextView wordsView;
	/**
	 * Starts as the story's URL and is replaced by the short link if one arrives; the tweet and
	 * the Facebook post read it when they are sent.
	 */
	private String link;

	/**
	 * The sign-in is offered once. Still signed out of Twitter after it, the screen closes; a
	 * Facebook login's listener closes it when the login fails.
	 */
	private boolean offerLogin = true;

	@Override
	protected int getMainLayoutId() {
		return R.layout.share;
	}

	@Override
	protected void preLocalData() {
		shareType = getIntent().getIntExtra(Constants.KEY_SHARE_TYPE, SHARE_FACEBOOK);
		item = (Item) getIntent().getSerializableExtra(Constants.KEY_ITEM);
		link = item.url;
		ViewGroup holder = (ViewGroup) findViewById(R.id.share_view_holder);
		if (shareType == SHARE_TWITTER) {
			getLayoutInflater().inflate(R.layout.share_twitter_send, holder);
			preHeader(true, true, getString(R.string.tweet_article),
					getString(R.string.sharingButtonLabel), false);
			((TextView) findViewById(R.id.twitter_title)).setText(item.title);
			((TextView) findViewById(R.id.twitter_link)).setText(link);
			commentET = (EditText) findViewById(R.id.twitterET);
			wordsView = (TextView) findViewById(R.id.twitter_words);
			// Added before the setText below, so the prefilled title updates the counter as well.
			commentET.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					updateWords();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// With the link appended by getTweet, the title is the starting tweet.
			commentET.setText(item.title);
			Twitter.initialize(this, getString(R.string.twitter_api_key),
					getString(R.string.twitter_secret), getString(R.string.twitter_uri));
		} else {
			getLayoutInflater().inflate(R.layout.share_facebook, holder);
			preHeader(true, true, getString(R.string.post_to_facebook),
					getString(R.string.sharingButtonLabel), false);
			((TextView) findViewById(R.id.facebook_title)).setText(item.title);
			// Html.fromHtml renders the body's markup as styled text; a null body leaves the view
			// as the layout has it.
			if (item.body != null) {
				((TextView) findViewById(R.id.facebook_body)).setText(Html.fromHtml(item.body));
			}
			commentET = (EditText) findViewById(R.id.facebook_comment);
			// Only the Facebook branch creates facebook; onResume and post use it only when the
			// type is not Twitter.
			facebook = new Facebook(getString(R.string.facebook_app_id));
		}
	}

	@Override
	protected void preRemoteData() {
		// The short link, else the story's own.
		new AsyncSilentTask(this) {

			@Override
			protected Object doSilentRequest(Object... params) {
				try {
					// Any failure, a malformed URL included, returns null, which doSuccess treats
					// as no short link.
					return Bitly.getShortURL(new URL(item.url));
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					link = (String) result;
					// Only the Twitter screen shows the link and a count; Facebook just picks up
					// the new link when it posts.
					if (shareType == SHARE_TWITTER) {
						((TextView) findViewById(R.id.twitter_link)).setText(link);
						updateWords();
					}
				}
			}
		}.execute();

		// sPath is both the image shown here and the picture sent with the post.
		if (shareType == SHARE_FACEBOOK && StringUtils.isNotBlank(item.sPath)) {
			new AsyncServerTask(this) {

				@Override
				protected Object doSeverRequest(Object... params) throws BusinessException {
					return ImageService.downloadImage(item.sPath, false);
				}

				@Override
				protected void doSuccess(Object result) {
					((ImageView) findViewById(R.id.facebook_image)).setImageBitmap((Bitmap) result);
				}

				// A failed image download leaves the image view as the layout has it.
				@Override
				protected void doFailed(Object result) {
				}
			}.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shareType == SHARE_TWITTER) {
			// onResume runs again when the sign-in screen returns, so offerLogin tells a first
			// visit from a return that is still signed out.
			if (!Twitter.isConfigured(this)) {
				if (offerLogin) {
					offerLogin = false;
					try {
						Twitter.startLogin(this);
					} catch (TwitterException e) {
						Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					finish();
				}
			}
		} else if (!SessionStore.restore(facebook, this) && offerLogin) {
			// With no stored session the Facebook sign-in starts once; its listener handles
			// failure, so a later resume without a session does nothing.
			offerLogin = false;
			facebook.authorize(this, getResources().getStringArray(R.array.facebook_permissions),
					FACEBOOK_ACTIVITY_CODE, new FacebookLoginListener());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FACEBOOK_ACTIVITY_CODE) {
			// Hands the sign-in result to the SDK, which then calls FacebookLoginListener.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			finish();
		} else if (v == rightBtn) {
			post();
		}
	}

	private void updateWords() {
		// Counts the text as it will be sent: a 100-character comment, a space and a 20-character
		// link leave 140 - 121 = 19, and the count goes negative past the limit.
		int left = MAX_TWITTER_LENGTH - getTweet().length();
		wordsView.setText(String.valueOf(left));
	}

	private String getTweet() {
		// The comment's outer spaces are trimmed; an empty comment still gives a space before the
		// link.
		return commentET.getText().toString().trim() + " " + link;
	}

	private void post() {
		initLoadingDialog();
		new AsyncServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				if (shareType == SHARE_TWITTER) {
					try {
						// A Twitter failure is wrapped as a BusinessException so that doFailed
						// shows its message.
						Twitter.tweet(getTweet(), ShareActivity.this);
					} catch (TwitterException e) {
						throw new BusinessException(0, e.getLocalizedMessage());
					}
					return null;
				}
				Bundle bundle = new Bundle();
				bundle.putString("access_token", facebook.getAccessToken());
				// Unlike the tweet, the Facebook message is sent untrimmed.
				bundle.putString("message", commentET.getText().toString());
				bundle.putString("link", link);
				bundle.putString("name", item.title);
				if (item.sPath != null) {
					// Sends the image path itself, not the downloaded bitmap.
					bundle.putString("picture", item.sPath);
				}
				String id = null;
				// A request or parse failure leaves id null, and a reply without an id gives an
				// empty string; both count as failure below.
				try {
					id = new JSONObject(facebook.request("me/feed", bundle, "POST")).optString("id");
				} catch (Exception e) {
					// reported below
				}
				if (StringUtils.isBlank(id)) {
					throw new BusinessException(0, getString(R.string.sharingPostFailed));
				}
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				hideLoadingDialog();
				Toast.makeText(ShareActivity.this, R.string.sharingPostSuccessful, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			protected void doFailed(Object result) {
				// The screen stays open, with the comment as typed, so the user can post again.
				hideLoadingDialog();
				// Only a BusinessException carries text meant for the user; any other failure
				// shows the generic message.
				String message = result instanceof BusinessException ? ((Exception) result).getMessage()
						: getString(R.string.sharingPostFailed);
				Toast.makeText(ShareActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * Keeps the session of a Facebook sign-in; a sign-in that fails or is cancelled closes the
	 * screen.
	 */
	private final class FacebookLoginListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			// onComplete can arrive without a valid session; only a valid one is saved, for
			// SessionStore.restore to find on the next resume.
			if (facebook.isSessionValid()) {
				SessionStore.save(facebook, ShareActivity.this);
			} else {
				finish();
			}
		}

		public void onFacebookError(FacebookError e) {
			Toast.makeText(ShareActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}

		public void onError(DialogError e) {
			Toast.makeText(ShareActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}

		/**
		 * A cancelled sign-in closes the screen without a message.
		 */
		public void onCancel() {
			finish();
		}
	}
}
