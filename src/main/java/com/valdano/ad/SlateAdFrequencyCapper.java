package com.valdano.ad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.valdano.ad.ui.SlateAdDisplayActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides when a slate ad should be shown.
 * 
 * A clip count rule must have set:
 *    minClipCount
 * An ad interval only requires:
 *    maxAdInterval
 * Both rules can be used together.
 * 
 * minClipCount: The minimum number of clips before the slate ad should be shown.
 * 
 * maxAdInterval: The maximum interval between one slate ad and the next slate ad.
 * 
 * If the clip count is set to zero then the clip count rule is off.
 * If the max ad interval is set to zero then the interval rule is off.
 * 
 * Setting both clip min count to zero and ad interval to zero means never show the ad.
 */
public class SlateAdFrequencyCapper {
	private static final String LOG_TAG = "SlateAdFrequencyCapper";
	
	/**
	 * Every capper lives for the life of the process. Only GLOBAL_FREQUENCY_CAPPER_KEY is used
	 * here, so every caller shares one clip count and one timer.
	 */
	private static Map<String, SlateAdFrequencyCapper> registry = new HashMap<String, SlateAdFrequencyCapper>();
	
	/** If the clipCount exceeds this min count then the slate ad may show once the minimum clip interval has passed.
	 *  Set to zero to turn the clip count rule off.
	 * */
	int minClipCount = 2;
	
	/** The clip count must exceed the minimum clip count and then the time interval between the last ad and now is tested. */
	int minClipCountInterval = 30000;	
	
	/** The time interval between ads is tested to see if the ad could show.
	 *  If maxAdInterval is set to zero then the time interval test is off. */
	int maxAdInterval = 60000;
	
	/** Time the last ad was shown; zero means no ad has been shown yet. */
	long lastTimeShown = 0;
	
	/** Number of clips counted since the last ad was shown. */
	int clipCount = 0;
	
	/**
	 * Each call counts as one clip, so call it exactly once per clip; a call can also update
	 * lastTimeShown or reset the counters. The first call after construction or a reset returns
	 * true unless both rules are off.
	 */
	private boolean isTimeToShowSlateAd() {		
		
		boolean isCurrentCategorySlateFrequencyZero = false;
		boolean isTimeToShowSlateAd = false;
		final boolean isFirstTimeAndNotShowingAddYet = lastTimeShown == 0;
		
		// Both rules off means the slate ad never shows.
		isCurrentCategorySlateFrequencyZero = minClipCount == MIN_CLIP_COUNT_OFF && maxAdInterval == MAX_AD_INTERVAL_OFF;
		
		if(isCurrentCategorySlateFrequencyZero){
			isTimeToShowSlateAd = false;
			Log.d(LOG_TAG, "isNeverShowingAds");
			clearState();
		}else{
			// Count this clip towards the minClipCount.
			clipCount++;
			
			// The ad always shows the first time through.
			if(isFirstTimeAndNotShowingAddYet){
				isTimeToShowSlateAd = true;
				Log.d(LOG_TAG, "isFirstTimeShowingAd");
				// Initialize with the first display moment.
				lastTimeShown = System.currentTimeMillis();
			}else{
				// A negative minClipCount is also treated as the clip count rule being off.
				if(minClipCount <= 0){
					isTimeToShowSlateAd = applyMaxIntervalRulesOnly();
				}else{
					// Apply both rules and if the time is right then show.
					isTimeToShowSlateAd = applyMaxIntervalAndClipCountRules();					
				}
			}
		}
		
		return isTimeToShowSlateAd;
	}
	
	/**
	 * Worked example with the defaults 2 / 30000 / 60000: after an ad, clipCount is 1. The next
	 * clip makes it 2, which does not exceed 2, so no ad shows. The clip after that makes it 3,
	 * and it shows if more than 30 s have passed. Once more than 60 s have passed, the ad shows on
	 * any clip whatever the count.
	 */
	private boolean applyMaxIntervalAndClipCountRules() {
		
		boolean isTimeToShowSlateAd = false;
		
		boolean maxAdIntervalExceeded = isMaxAdIntervalExceeded();
		boolean minimumAdIntervalTimeFullfilled = false;
		boolean minClipCountExceeded = false;
		
		// The maxAdInterval forces an ad to show at max interval time.
		// Otherwise the minClipCount must be exceeded and then the minimum clip interval is tested to show the ad.
		if(maxAdIntervalExceeded){
			Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- maxAdIntervalExceeded");
			setupNewAdInterval();
			isTimeToShowSlateAd = true;
		}else{
			Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- NOT maxAdIntervalExceeded");
				
			// This test is strict: the count must be greater than minClipCount, not equal to it.
			minClipCountExceeded = clipCount > minClipCount;
			
			if(minClipCountExceeded){
				Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- minClipCount EXCEEDED.");
				
				minimumAdIntervalTimeFullfilled = isMinimumAdIntervalTimeFullfilled();
				if(minimumAdIntervalTimeFullfilled){
					Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- minimumAdIntervalTimeFullfilled");
					setupNewAdInterval();
					isTimeToShowSlateAd = true;
				}else{
					Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- NOT minimumAdIntervalTimeFullfilled");
					isTimeToShowSlateAd = false;
				}
			}else{
				Log.d(LOG_TAG, "applyMaxIntervalAndClipCountRules -- minClipCount NOT exceeded.");
				isTimeToShowSlateAd = false;
			}
		}
		
		return isTimeToShowSlateAd; 
	}

	private boolean applyMaxIntervalRulesOnly() {
		boolean maxAdTimeIntervalShowSlateAdConditionsMet = false;
		
		if (maxAdInterval > 0) {
			boolean maxAdIntervalExceeded = isMaxAdIntervalExceeded();
			
			if(maxAdIntervalExceeded){
				Log.d(LOG_TAG, "applyMaxIntervalRulesOnly -- maxAdIntervalExceeded");
				setupNewAdInterval();
				maxAdTimeIntervalShowSlateAdConditionsMet = true;
			}else{
				Log.d(LOG_TAG, "applyMaxIntervalRulesOnly -- false");
				maxAdTimeIntervalShowSlateAdConditionsMet = false;
			}
		}else{
			clearState();
		}// else this slate ad never shows
			
		return maxAdTimeIntervalShowSlateAdConditionsMet;
	}

	private boolean isMinimumAdIntervalTimeFullfilled() {
		// The time since the last ad must exceed the minimum clip count interval.
		long currentTimeMillis = System.currentTimeMillis();
		long durationSinceLastAdShown = currentTimeMillis - lastTimeShown;
		// This test is strict: exactly minClipCountInterval ms does not qualify.
		boolean isMinimumDisplayTimeOffsetSatisfied = durationSinceLastAdShown > minClipCountInterval;
		
		return isMinimumDisplayTimeOffsetSatisfied;
	}

	/** When the max interval is off the test never succeeds. */
	private boolean isMaxAdIntervalExceeded() {
		boolean maxIntervalExceeded = false;
		
		if (maxAdInterval == MAX_AD_INTERVAL_OFF) { // tests OFF
			Log.d(LOG_TAG, "MAX_AD_INTERVAL_OFF");
			maxIntervalExceeded = false;
		}else {
			long currentTimeMillis = System.currentTimeMillis();
			// The elapsed time is wall-clock time, so changing the device clock shifts when the
			// next ad is due.
			long durationSinceLastAdShown = currentTimeMillis - lastTimeShown;
			maxIntervalExceeded = durationSinceLastAdShown > maxAdInterval;	
		}
		
		return maxIntervalExceeded;
	}
	
	/**
	 * clipCount is set to 1 and not 0 because the clip that triggered this ad was already counted
	 * and becomes the first clip of the new interval.
	 */
	private void setupNewAdInterval() {
		lastTimeShown = System.currentTimeMillis();
		clipCount = 1;
	}

	/**
	 * Returns the SlateAdFrequencyCapper registered under the given key, creating it when needed.
	 */
	private static SlateAdFrequencyCapper getFrequencyCapper(String tag) {
		SlateAdFrequencyCapper capper = registry.get(tag);
		if (capper == null) {
			capper = new SlateAdFrequencyCapper();
			registry.put(tag, capper);
		}
		
		return capper;
	}
	
	private static final String GLOBAL_FREQUENCY_CAPPER_KEY = "globalFrequencyCapperKey9999";
	private static final int MIN_CLIP_COUNT_OFF = 0;
	private static final int MAX_AD_INTERVAL_OFF = 0;
	/**
	 * Instances are created only through getFrequencyCapper().
	 */
	private SlateAdFrequencyCapper(){
		Log.d(LOG_TAG, "Constructing SlateAdFrequencyCapper()");
	}
	
	/**
	 * The result comes back to the activity's onActivityResult with this request code.
	 * SlateAdDisplayActivity returns RESULT_OK after the countdown or RESULT_CANCELED when
	 * dismissed. A clip is counted even when no ad starts.
	 */
	public static void displaySlateAd(Activity activity, int activityForResultRequestCode) {
		boolean isTimeToShowSlateAd = getFrequencyCapper(GLOBAL_FREQUENCY_CAPPER_KEY).isTimeToShowSlateAd();
		if (isTimeToShowSlateAd) {
			Intent slateAdActivityIntent = new Intent(activity, SlateAdDisplayActivity.class);
			activity.startActivityForResult(slateAdActivityIntent, activityForResultRequestCode);
		}
	}
	
	/**
	 * This sets lastTimeShown back to 0, so the next displaySlateAd call shows the ad again as a
	 * first-time ad.
	 */
	public static void reset() {
		getFrequencyCapper(GLOBAL_FREQUENCY_CAPPER_KEY).clearState();
	}

	private void clearState() {
		lastTimeShown = 0;
		clipCount = 0;
	}
}
