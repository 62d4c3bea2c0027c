/*
 * Lets the user capture or pick a photo or video for an iReport while taking a single location fix
 * in the background. The media buttons start the camera, the video recorder or a content picker
 * for a result, each with its own request code. onActivityResult passes the media URI to
 * createIntentForUri, which opens the upload screen when logged in and the submit options
 * otherwise, then logs a tracking event. getLocation registers this activity as a LocationListener
 * when either location permission is granted. The first fix goes into the static currentLocation
 * and updates stop. Updates also stop when the provider is disabled, drops out of service, or the
 * activity is destroyed.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.utils.HttpUtils;
import com.veltaria.android.cnngo.service.TallavexService;

import java.util.Hashtable;

public class CnnIReportSubmitActivity extends CnnIReportSubmitBaseActivity 
	implements LocationListener {
    
	private static final String LOG_TAG = "iReportFeedActivity";
	
	/**
	 * These request codes tell onActivityResult which launch a result belongs to. Video capture
	 * and both pickers share one branch.
	 */
	private static final int IMAGE_CAPTURE_CODE = 2;
	private static final int VIDEO_CAPTURE_CODE = 1;
	private static final int LOGIN_ACTIVITY_CODE = 0;
	private static final int MEDIA_SEARCH_CODE = 3;

	/**
	 * The static field is shared by every instance and readable by other classes. It stays null
	 * until the first fix arrives.
	 */
	public static Location currentLocation;
	/**
	 * The static field holds the manager whose updates this activity listens to. It stays null
	 * when getLocation found no location permission.
	 */
	private static LocationManager locMgr;

	protected String assignmentStoryId;
	
	/**
	 * Set by onCameraButtonClick. The photo branch of onActivityResult reads the image from this
	 * URI, not from the result intent.
	 */
	Uri outputFileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
        
        setContentView(R.layout.view_ireport_choose_media);
        
        // Get the story id that this upload relates to.
        Intent intent = getIntent();
        if (intent != null) {
        	assignmentStoryId = intent.getStringExtra(CnnIReportContentActivity.ASSIGNMENT_KEY);
        }
        
        getLocation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where no permission was granted and no manager was ever
		// fetched.
		if (locMgr != null) {
			locMgr.removeUpdates(this);
		}
		super.onDestroy();
	}

    public void recordVideo(View evt) {
    	Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    	startActivityForResult(intent, VIDEO_CAPTURE_CODE);
    }
    
    public void onCameraButtonClick(View evt) {
    	final String photoFileName = "temp-photo.jpg";
    	
    	// Take the image capture:
    	// create Intent to take a picture and return control to the calling application
    	
    	ContentValues values = new ContentValues();
    	values.put(Media.TITLE, photoFileName);
    	values.put(Media.DESCRIPTION,"Image from camera");

    	// Inserting an empty MediaStore image row gives the camera a target to write to. insert
    	// can return null, which the result branch checks.
    	outputFileUri = getContentResolver().
    	    insert(Media.EXTERNAL_CONTENT_URI, values);

    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

    	// start the image capture Intent
    	startActivityForResult(cameraIntent, IMAGE_CAPTURE_CODE);
    }
    
    public void onChooseExistingPhotoClick(View evt) {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*"); 

        startActivityForResult(intent, MEDIA_SEARCH_CODE);
    }
    
    public void onChooseExistingVideoClick(View evt) {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("video/*"); 

        startActivityForResult(intent, MEDIA_SEARCH_CODE);
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Intent intent;
		
		switch (requestCode) {
		
		case VIDEO_CAPTURE_CODE:
		// Both ACTION_VIDEO_CAPTURE and ACTION_GET_CONTENT return the chosen media as the result
		// intent's data URI.
		case MEDIA_SEARCH_CODE:
			// Any result other than RESULT_OK, including a cancel, shows the failure toast.
			if (resultCode == RESULT_OK) {
				intent = createIntentForUri(data.getData());
				startActivity(intent);
				
				// Tallavex tracking.
				Hashtable<String, String> parameters = new Hashtable<String, String>();
				parameters.put("bgo_section", "iReport");
				parameters.put("bgo_subsection", "Submit");

				TallavexService.getInstance().startTallavexAnalysis("iReport_Click", null, 
						"Submit Video", parameters);
			}
			else {
				showFailureMessage();
			}
			break;
			
		case IMAGE_CAPTURE_CODE:
			if (resultCode == RESULT_OK) {
				// The URI is null when the MediaStore insert failed before the capture.
				if (outputFileUri == null) {
					showFailureMessage();
					return;
				}
				
				intent = createIntentForUri(outputFileUri);
				
				// createIntentForUri has already put the URI as a string extra; setData also
				// attaches it as the intent's data.
				intent.setData(outputFileUri);
				
				startActivity(intent);
				
				// Tallavex tracking.
				Hashtable<String, String> parameters = new Hashtable<String, String>();
				parameters.put("bgo_section", "iReport");
				parameters.put("bgo_subsection", "Submit");

				TallavexService.getInstance().startTallavexAnalysis("iReport_Click", null, 
						"Submit Photo", parameters);
			}
			else {
				showFailureMessage();
			}
			break;
			
		default:
			break;
		}
	}
	
	private void showFailureMessage() {
		Toast.makeText(this, "Failed to attach image", Toast.LENGTH_LONG).show();
	}
	
	private Intent createIntentForUri(Uri uri) {
		Intent intent;
		
		// The login state alone decides the next screen. Both targets receive the same two extras.
		if (HttpUtils.getInstance(this).isLoggedIn()) {
			intent = new Intent(this, 
					CnnIReportUploadActivity.class);
		}
		else {
			intent = new Intent(this, CnnIReportSubmitOptionsActivity.class);
		}
		
		intent.putExtra(CnnIReportLoginActivity.MEDIA_URI, uri.toString());
		intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
		
		return intent;
	}
	
	private Location getLocation() {
		// Either permission is enough to ask for updates. FINE accuracy is requested only when the
		// fine permission is held.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || 
				checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locMgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			
			Criteria criteria = new Criteria();
			
			if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
			}
			else {
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			}
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(false);
			
			// With enabledOnly set to true only enabled providers are considered. A null name
			// means none matched, and then no updates are requested.
			String providerName = locMgr.getBestProvider(criteria, true);
			if (providerName != null) {
				// The minimum interval is 300*1000 ms, that is 5 minutes, and the minimum distance
				// is 1000 m. The first fix ends the updates in any case.
				locMgr.requestLocationUpdates(providerName, 300*1000, 1000.0f, this);
			}
		}
		
		return null;
	}

	public void onLocationChanged(Location loc) {
		currentLocation = loc;
		
		// Removing updates here makes the fix a one-shot, so currentLocation keeps the first
		// location delivered.
		locMgr.removeUpdates(this);
	}
	
	public void onProviderDisabled(String provider) {
		locMgr.removeUpdates(this);
	}

	public void onProviderEnabled(String provider) {
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both end the request. An AVAILABLE status
		// leaves it running.
		if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			locMgr.removeUpdates(this);
		}
	}
	
}
