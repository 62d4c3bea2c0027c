/*
 * Shows a slate ad image with a countdown, then finishes with a result for the activity that
 * started it through SlateAdFrequencyCapper.displaySlateAd. onCreate fetches the image through
 * AdManager and starts SlateAdDisplayTask, which counts the delay down on a background thread and
 * publishes each step to the countdown text. Normal completion finishes with RESULT_OK. The back
 * key or the quit button cancels the task, which finishes with RESULT_CANCELED, and resets the
 * frequency capper so the next displaySlateAd call shows the ad again.
 */
package com.valdano.ad.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdano.ad.AdManager;
import com.valdano.ad.IAd;
import com.valdano.ad.R;
import com.valdano.ad.SlateAd;
import com.valdano.ad.SlateAdFrequencyCapper;
import com.valdano.ad.url.AdTagKey;

public class SlateAdDisplayActivity extends Activity {
	private ImageView slateAdImageView;
	private AdManager _adManager;
	/**
	 * Built when the activity object is created; an AsyncTask can be executed only once, so each
	 * activity instance runs one countdown.
	 */
	private SlateAdDisplayTask slateAdDisplayTask = new SlateAdDisplayTask(SlateAd.SLATE_DELAY_IN_MILLIS, SlateAd.SLATE_COUNTDOWN_DECREMENT_IN_MILLIS);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_adManager = new AdManager();
		
		setContentView(R.layout.ad_slate_view);
		
		setupSlateAdView();
		
		Intent intent = getIntent();
		String adRollup = intent.getStringExtra(IAd.ROLLUP_TAG);
		String adSection = intent.getStringExtra(IAd.SECTION_TAG);
		
		slateAdImageView = (ImageView)findViewById(R.id.ad_slate_image_view);
		_adManager.fetchSlateAdImage(new AdTagKey(adRollup, adSection), slateAdImageView, SlateAd.SLATE_LARGE, this);
		
		this.slateAdDisplayTask.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.cancelAdShowing();
		}
		
	    // Back is still passed on, so the activity also closes normally after cancelling.
	    return super.onKeyDown(keyCode, event);
	}
	
	private void cancelAdShowing() {
		this.slateAdDisplayTask.cancel(true);
		// Clearing lastTimeShown to zero makes the capper's first-time branch fire on its next
		// check.
		SlateAdFrequencyCapper.reset();
	}

	/**
	 * Setup OnClickListeners for the quit button.
	 */
	private void setupSlateAdView() {
		View adQuitButton = this.findViewById(R.id.quitSlateAdButton);
		adQuitButton.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View arg0) {
				cancelAdShowing();
			}
		});
	}

	/**
	 * The purpose of this Task is to display the countdown and the ad play.
	 * The notifications to publish are on the delay increments defined by sleep.
	 * 
	 */
	class SlateAdDisplayTask extends AsyncTask<Void, Long, Void> {
		private long delay;
		private long interval;
		private TextView countdownTextView;

		public SlateAdDisplayTask(int delay, int interval) {
			this.delay = delay;
			this.interval = interval;
		}

		@Override
		protected void onPreExecute() {
			countdownTextView = (TextView)findViewById(R.id.countdown);
			// Shows the full delay before the first sleep.
			publishProgress(delay);
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			while (delay > 0 && !this.isCancelled()) {
				try {
					// An interrupt from cancel(true) is swallowed; the loop then exits through
					// isCancelled().
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// do nothing
				}
				// Example: delay 5000 and interval 1000 publish 4000, 3000, 2000, 1000, 0.
				delay -= interval;
				publishProgress(delay);
			}
			
			return null;
		}

		protected void onProgressUpdate(Long... values) {
			// Tests the field rather than values[0], so an update that runs after delay has
			// already reached zero blanks the image instead.
			if (delay > 0) {
				// Integer division truncates, so 4500 ms shows as 4 seconds.
				long countDownValue = values[0] / 1000;
				countdownTextView.setText("Video will show in " + countDownValue + " seconds.");
			}else{
				slateAdImageView.setImageDrawable(getResources().getDrawable(android.R.color.black));
			}
		}

		/**
		 * The result passed in to setResult() is returned to the 
		 * start activity that called this activity for a result.
		 */
		@Override
		protected void onPostExecute(Void result) {
			setResult(RESULT_OK);
			finish();
		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute once the task is cancelled.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
