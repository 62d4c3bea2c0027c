/*
 * Shows the choice screen for a selected media item. onCreate reads the media URI and assignment
 * id from the intent extras and labels the screen for photo or video. onResume loads the thumbnail
 * and onPause drops it again. Each of the three click handlers forwards the same two extras to the
 * login, registration or guest-info screen.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaria.android.cnngo.R;

public class CnnIReportSubmitOptionsActivity extends CnnIReportSubmitBaseActivity {

  private Uri mediaUri;
  private String assignmentStoryId;
  public static final String MEDIA_URI = "mediaUri";
  public static final String BITMAP = "bitmap";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_ireport_submission_options);
    Bundle extras = getIntent().getExtras();
    // mediaUri stays null when the extra is absent. The click handlers below call toString on it,
    // so they rely on the extra having been supplied.
    if (extras.containsKey(MEDIA_URI)) {
      mediaUri = Uri.parse(extras.getString(MEDIA_URI));
    }
    assignmentStoryId = extras.getString(CnnIReportContentActivity.ASSIGNMENT_KEY);

    TextView tView = (TextView)findViewById(R.id.ireport_photo_or_video_label);
    setMediaLabelForUriInTextView(mediaUri, tView);
  }

  @Override
  protected void onPause() {
    super.onPause();

    ImageView imageView = (ImageView)findViewById(R.id.ireport_selected_media_thumb);
    // Releasing the bitmap while paused and reloading it in onResume keeps the thumbnail out of
    // memory while the screen is hidden. System.gc only requests a collection.
    imageView.setImageBitmap(null);
    imageView.setVisibility(View.INVISIBLE);

    System.gc();
  }

  @Override
  protected void onResume() {
    super.onResume();

    ImageView imageView = (ImageView)findViewById(R.id.ireport_selected_media_thumb);
    Bitmap iconBmp = CnnIReportSubmitBaseActivity.getThumbnailBitmapForUri(mediaUri, getContentResolver());
    // A null thumbnail, from an unparseable id or no media-store entry, leaves the view's
    // visibility unchanged.
    if (iconBmp != null) {
      imageView.setImageBitmap(iconBmp);
      imageView.setVisibility(View.VISIBLE);
    }
  }

  public void onDoLoginClick(View view) {
    Intent intent = new Intent(this, CnnIReportLoginActivity.class);
    intent.putExtra(MEDIA_URI, mediaUri.toString());
    intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
    startActivity(intent);
  }

  public void onDoRegisterClick(View view) {
    Intent intent = new Intent(this, CnnIReportRegistrationActivity.class);
    intent.putExtra(MEDIA_URI, mediaUri.toString());
    intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
    startActivity(intent);
  }

  public void onDoSubmitAsGuestClick(View view) {
    Intent intent = new Intent(this, CnnIReportGuestInfoActivity.class);
    intent.putExtra(MEDIA_URI, mediaUri.toString());
    intent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, assignmentStoryId);
    startActivity(intent);
  }
}
