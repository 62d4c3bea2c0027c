/*
 * Shared base for the app's screens. It sets up a title-less window, caches the base context and
 * two placeholder bitmaps in static fields, and supplies common action-bar, options-menu and
 * loading-dialog behaviour. Lifecycle callbacks start live-video polling on resume and stop it on
 * pause. They also report idle start and end to TallavexService through the wentToBackground flag,
 * which onStop sets and the next onResume clears. The push-notification prompt lives in a static
 * dialog shared by all instances, and the user's answer is stored in shared preferences.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltaria.android.cnngo.AllCitiesActivity;
import com.veltaria.android.cnngo.HomeActivity;
import com.veltaria.android.cnngo.HomeCityActivity;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.SearchNewActivity;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.service.LiveVideoExistencePoller;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.utils.UIUtils;
import com.evdenor.manager.EvdeNorManager;
import com.lanvenix.http.HttpUtil;

import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

public abstract class BaseActivity extends FeedManagerLifeCycleActivity {
  /**
   * Flipped in onStop when the app went to the background and flipped back in the next onResume,
   * so idle end is reported only after an idle start.
   */
  private boolean wentToBackground = false;
  /**
   * Static, so the first activity created supplies the context used to decode the shared bitmaps;
   * later instances keep that first value.
   */
  public static Context baseContext;
  public static Bitmap imageLoadingBitmap;
  public static Bitmap imageUnavailableBitmap;

  public static final String CNN_AD_RETRY_STRATEGY = "CNNAdRetryStrategy";
  public static final String CNN_FEED_RETRY_STRATEGY = "CNNFeedRetryStrategy";
  public static final String CNN_IMAGE_RETRY_STRATEGY = "CNNImageRetryStrategy";
  /**
   * Shared by every subclass instance; while non-null, askForPushNotificationPermission creates no
   * new prompt, and only the owning activity's onDestroy releases it.
   */
  protected static AlertDialog PUSH_ALERT_DIALOG;
  /**
   * Replaced in onResume from the launching intent's "tallavexContext" extra when present,
   * otherwise left as it was.
   */
  protected TallavexHelper.TallavexContext mTallavexContext;
  /**
   * Ids handled by onCreateDialog; DIALOG_LOADING_WITH_CANCEL adds a cancel button to the same
   * spinner.
   */
  protected static final int DIALOG_LOADING = 10;
  protected static final int DIALOG_LOADING_WITH_CANCEL = 11;
  /**
   * Month/day/two-digit year with 12-hour time and an AM/PM marker; SimpleDateFormat is not
   * thread-safe, so this per-instance copy belongs on the UI thread.
   */
  protected SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yy h:mm a");
  /**
   * Set by onPrepareOptionsMenu to the saved city name, or to "Cities" when none is saved;
   * onOptionsItemSelected compares it with "Cities" to choose the screen.
   */
  protected String cityName;
  /**
   * Push IO manager
   */
  private EvdeNorManager mgr;
  private Region userRegion;
  private String push_permission_key="push_notification_permission";
  private String push_permission="push permission";
  private String TAG="Base Activity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before any content view is set, which is why it comes before
    // subclasses call setContentView after super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    initializeClassVariables();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Polling runs only between resume and pause; onPause stops it.
    LiveVideoExistencePoller.startPollingWithDelay();
    final Bundle extras = getIntent().getExtras();
    
    if (extras != null && extras.containsKey("tallavexContext")) {
      this.mTallavexContext = (TallavexHelper.TallavexContext) extras.getParcelable("tallavexContext");
    }
    // Pairs with onStop: flipping the flag back means idle end is sent once per background period.
    if (wentToBackground) {
      wentToBackground = !wentToBackground;
      TallavexService.getInstance().startTallavexAnalysis("BGO_APP_IDLE_END", null, null);
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    TallavexHelper.startTallavex(this);
  }

  @Override
  protected void onPause() {
    // Polling is stopped before the superclass pause so no poll runs while the activity is leaving
    // the foreground.
    LiveVideoExistencePoller.stopPolling();
    super.onPause();
  }
  
  @Override
  protected void onStop() {
	  // Idle start is reported only when isApplicationBroughtToBackground says the app as a whole
	  // left the foreground.
	  if (isApplicationBroughtToBackground()) {
		 wentToBackground = !wentToBackground;
		 TallavexService.getInstance().startTallavexAnalysis("BGO_APP_IDLE_START", null, null);
	  }   
      super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Only the activity that created the shared prompt dismisses it and clears the static
    // reference, so the dialog does not outlive its window and a later screen may prompt again.
    if (PUSH_ALERT_DIALOG != null && PUSH_ALERT_DIALOG.getOwnerActivity() == this) {
      PUSH_ALERT_DIALOG.dismiss();
      PUSH_ALERT_DIALOG = null;
    }
    super.onDestroy();
  }
  /**
   * Checks to see if the push permission has already been obtained or rejected, and presents a dialog 
   * asking for the authorization to send push notifications to this device.
   */
  protected void askForPushNotificationPermission(){
	  // Does nothing while a prompt is already held in the static field.
	  if (PUSH_ALERT_DIALOG==null){
	  final SharedPreferences prefs=getSharedPreferences(push_permission,MODE_PRIVATE & MODE_WORLD_READABLE);
	  final SharedPreferences.Editor editor=prefs.edit();
	   userRegion=UserProfile.sharedInstance().getCurrentRegion();
	  // Defaults to false, so the first call after install asks.
	  boolean askedPermission=prefs.getBoolean(push_permission_key, false);
	 	  	  
	  // Asks only if the question was never answered, the user's region is known and the platform
	  // is Froyo or later.
	  if (!askedPermission && userRegion!=Region.UNKNOWN && Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO ){
		  
		  AlertDialog.Builder builder=new AlertDialog.Builder(this);
		  builder.setTitle(R.string.breaking_news_title);
		  builder.setMessage(R.string.breaking_news_message);
		  builder.setPositiveButton(R.string.yes_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Yes registers for push and then marks the question answered.
				setupEvdeNorManager();
				editor.putBoolean(push_permission_key, true);
		    	editor.commit();
				
			}
		});
		  builder.setNegativeButton(R.string.no_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// No also stores true, so after either answer the prompt is not shown again.
				editor.putBoolean(push_permission_key, true);
		    	editor.commit();
				
			}
		});
		  // Stored statically with this activity as owner, so that only this activity's onDestroy
		  // releases it.
		  PUSH_ALERT_DIALOG= builder.create();
		  PUSH_ALERT_DIALOG.setOwnerActivity(this);
		  PUSH_ALERT_DIALOG.show();
		  
	  
	  Log.d(TAG, "Notification Prefs Value is "+prefs.getBoolean(push_permission_key,false ));
	  }
	  }
	 
  }
  
  /**
   * Decodes the two placeholder bitmaps once per process; the null checks stop later activities
   * from decoding them again.
   */
  private void initializeClassVariables() {
    if (baseContext == null) baseContext = getBaseContext();
    if (imageLoadingBitmap == null)
      imageLoadingBitmap = BitmapFactory.decodeResource(baseContext.getResources(),
          R.drawable.ic_loading);
    if (imageUnavailableBitmap == null)
      imageUnavailableBitmap =
          BitmapFactory.decodeResource(baseContext.getResources(),
              R.drawable.default_story_photo);
  }
  
  /**
   * Registers with the push IO server via the manager class if not yet registered
   */
   private void setupEvdeNorManager(){
	   // A new manager is built on each call, and registration happens only when it reports itself
	   // unregistered, using the sender id, host and API key from string resources.
	   mgr = new EvdeNorManager(this);
	    // If not registered, register with EvdeNor
	    if (!mgr.isRegistered())
	    {
		              String senderId =getString(R.string.C2DMSenderID);
		              String evdeNorRegistrationHost = getString(R.string.EvdeNorRegistrationHost);
		              String pushIOAPIKey = getString(R.string.PushIOAPIKey);
		              mgr.registerWithC2DM(senderId,
		                                         evdeNorRegistrationHost,
		                                         pushIOAPIKey);
	        
	    }
	   
   }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Both loading dialogs are indeterminate spinners that the back key can cancel.
      case DIALOG_LOADING: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMax(10);
        return progressDialog;
      }
      case DIALOG_LOADING_WITH_CANCEL: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMax(10);
        // The cancel button closes the dialog through dismissDialog so the activity's
        // managed-dialog state stays in step.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dismissDialog(DIALOG_LOADING_WITH_CANCEL);
              }
            });
        return progressDialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  protected void setupActionBar() {
    setupActionBar(true);
  }

  /**
   * A missing home button is skipped; with enableHomeButton false it stays visible but disabled.
   * Title and action buttons then come from hooks that subclasses override.
   */
  protected void setupActionBar(boolean enableHomeButton) {
    final ImageButton bthome = (ImageButton) findViewById(R.id.actionbar_btn_home);
    if (bthome != null) {
      if (enableHomeButton) {
        bthome.setOnClickListener(new View.OnClickListener() {
          public void onClick(final View v) {
            UIUtils.goHome(BaseActivity.this);
          }
        });
      } else {
        bthome.setEnabled(false);
      }
    }
    setupActionTitle();
    setupActionButtons();
  }

  protected void setupActionTitle() {
    final ImageView imvtitle = (ImageView) findViewById(R.id.actionbar_imv_title);
    // Subclasses override this to show their own header image.
    imvtitle.setImageResource(R.drawable.cnngo_logo);
  }

  protected void setupActionButtons() {
    // Default adds one share slot with a transparent image and no click handler.
    addActionButton(R.color.clear_color, R.string.action_btn_share, null);
  }

  protected ViewGroup getActionBarLayout() {
    return (ViewGroup) findViewById(R.id.actionbar);
  }

  /**
   * Each call appends a one-pixel-wide, full-height separator and then a right-aligned button, so
   * repeated calls add pairs in call order.
   */
  protected void addActionButton(final int imgResId, final int txtResId,
      final View.OnClickListener handler) {
    final ImageView sep = new ImageView(this, null, R.attr.actionbarSeparatorStyle);
    sep.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));
    getActionBarLayout().addView(sep);

    final RelativeLayout.LayoutParams rlpb = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rlpb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    final ImageButton bt = new ImageButton(this, null, R.attr.actionbarButtonStyle);
    bt.setPadding(0, 8, 0, 8);
    bt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    bt.setLayoutParams(rlpb);
    bt.setImageResource(imgResId);
    bt.setContentDescription(getResources().getString(txtResId));
    bt.setOnClickListener(handler);
    getActionBarLayout().addView(bt);
  }

  public boolean haveInternet() {
    return HttpUtil.isConnected(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.nav_menu, menu);
    // Added after the inflated items, so the settings entry comes last.
    menu.add(R.string.menu_user_settings).setIntent(new Intent(this, UserSettingsActivity.class));
    return super.onCreateOptionsMenu(menu);
    
  }
  
  @Override 
  public boolean onPrepareOptionsMenu(Menu menu){
	  final SharedPreferences prefs = getSharedPreferences("com.veltaria.android.cnngo", Context.MODE_PRIVATE & Context.MODE_WORLD_READABLE);
	    cityName = prefs.getString("city_name", null);
	    // The title of the second inflated item (index 1) is rewritten from the saved city.
	    MenuItem mi=menu.getItem(1);
	    // A non-blank saved name shows the my-city string. A blank or missing name shows "Cities"
	    // and leaves that value in cityName for onOptionsItemSelected.
	    if (StringUtils.isNotBlank(cityName)) {
	          mi.setTitle(R.string.my_city);
        } else {	        
	          cityName = "Cities";
	          mi.setTitle(cityName);	         
	        }
	   return super.onPrepareOptionsMenu(menu);      
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  Intent intent = null;
    switch (item.getItemId()) {
      case R.id.menu_latest:
    	  intent= new Intent(this, HomeActivity.class);
    	  // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity in the task instead of
    	  // stacking a new one.
    	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	  startActivity(intent);
        break;
      case R.id.menu_city:
        intent = new Intent();
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// The "Cities" value routes to the full city list; any saved city opens the home-city
    	// screen.
    	if(cityName.equals("Cities")){
    		intent.setClass(this, AllCitiesActivity.class);
    	}
    	else{
    		 intent.setClass(this, HomeCityActivity.class);
    	}
        startActivity(intent);
        break;
      case R.id.menu_search:
    	  // Search is started without flags, so each selection stacks a new instance.
    	  startActivity(new Intent(this, SearchNewActivity.class));
        break;
      case R.id.menu_i:
    	  intent = new Intent();
    	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	  intent.setClass(this, HeadlineActivity.class);
    	  startActivity(intent);
        break;
    }
    // The superclass result is returned even for items handled above.
    return super.onOptionsItemSelected(item);
  }
}
