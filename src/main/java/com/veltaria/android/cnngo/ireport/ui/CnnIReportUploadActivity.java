/*
 * Collects a subject, description and assignment for a chosen photo or video and hands the
 * packaged report to CnnIReportService for upload. The media URI and contact details arrive as
 * intent extras from the previous screen. The assignment spinner is filled from the iReport
 * assignments feed, which the activity subscribes to in onResume and unsubscribes from in onPause,
 * receiving results through the IFeedSpaceListener callbacks. On a valid submit it starts the
 * service, reopens the tab screen on its Submit tab, shows a toast and finishes.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.CnnIReportFile;
import com.veltaria.android.cnngo.ireport.model.CnnIReportUploadContainer;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.IFeedSpaceListener;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.veltaria.android.cnngo.ireport.service.CnnIReportService;
import com.veltaria.android.cnngo.ireport.utils.UberLog;
import com.valdano.android.model.IListNewsItem;

import java.util.ArrayList;
import java.util.List;

public class CnnIReportUploadActivity extends CnnIReportSubmitBaseActivity implements IFeedSpaceListener {

  /**
   * The topic id sent when no specific assignment is chosen. It is also the id at spinner position
   * 0.
   */
  private static final String GENERAL_ASSIGNMENT_ID = "0";
  private static final String GENERAL_ASSIGNMENT_TITLE = "General";
  /**
   * Always placed at spinner position 1, ahead of the assignments supplied by the feed.
   */
  private static final String BREAKING_ASSIGNMENT_ID = "293965";
  private static final String BREAKING_ASSIGNMENT_TITLE = "Breaking news";
  private static final String TAG = "IReportUpload";

  public static final String MEDIA_URI = "mediaUri";
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";
  public static final String FULLNAME = "fullName";

  /**
   * The assignment to preselect once the feed fills the spinner. It is matched against
   * assignmentIds by value.
   */
  protected String assignmentStoryId;

  private CharSequence ireport_upload_n10n_starting;

  private Uri mediaUri;
  private String email, phone, fullName;
  private EditText reportSubjectView, reportDescriptionView;
  private Spinner assignmentSpinner;
  /**
   * Parallel lists: the title at a spinner position and the id at the same index in assignmentIds
   * describe one assignment. Both must be cleared and filled together.
   */
  private ArrayList<String> assignmentIds, assignmentTitles;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_ireport_send);
    Bundle extras = getIntent().getExtras();

    mediaUri = Uri.parse(extras.getString(MEDIA_URI));
    assignmentStoryId = extras.getString(CnnIReportContentActivity.ASSIGNMENT_KEY);
    email = extras.getString(EMAIL);
    phone = extras.getString(PHONE);
    fullName = extras.getString(FULLNAME);

    reportSubjectView = (EditText) findViewById(R.id.ireport_story_submit_title);
    reportDescriptionView = (EditText) findViewById(R.id.ireport_story_submit_description);
    TextView tView = (TextView) findViewById(R.id.ireport_submit_photo_or_video_label);
    setMediaLabelForUriInTextView(mediaUri, tView);

    assignmentSpinner = (Spinner) findViewById(R.id.ireport_submit_assignment_spinner);

    assignmentIds = new ArrayList<String>();
    // The lists start empty, so the spinner has nothing selectable until feedLoadedItems runs.
    assignmentTitles = new ArrayList<String>();
  }

  @Override
  protected void onPause() {
    super.onPause();

    ImageView imageView = (ImageView) findViewById(R.id.ireport_selected_media_thumb);
    imageView.setImageBitmap(null);
    imageView.setVisibility(View.INVISIBLE);

    // Mirrors the subscribe call in onResume, using the same feed name, region and listener.
    FeedManager.unsubscribe(FeedManager.IREPORT_ASSIGNMENTS, UserProfile
        .sharedInstance().getCurrentRegion(), this);

    System.gc();
  }

  @Override
  protected void onResume() {
    super.onResume();

    ImageView imageView = (ImageView) findViewById(R.id.ireport_selected_media_thumb);
    Bitmap iconBmp = CnnIReportSubmitBaseActivity.getThumbnailBitmapForUri(mediaUri,
        getContentResolver());
    if (iconBmp != null) {
      imageView.setImageBitmap(iconBmp);
      imageView.setVisibility(View.VISIBLE);
    }

    FeedManager.subscribe(FeedManager.IREPORT_ASSIGNMENTS, UserProfile
        .sharedInstance().getCurrentRegion(), this);
  }

  public void onSubmitClicked(View v) {

    boolean valid = true;

    // Validate the subject field.
    String subject = reportSubjectView.getText().toString();
    // Both fields are checked before acting, so an empty subject and an empty description each
    // show their own error at once. indicateError always returns false.
    if (subject == null || subject.length() == 0) {
      valid = indicateError(reportSubjectView, R.string.required);
    }

    // Validate the description field.
    String description = reportDescriptionView.getText().toString();
    if (description == null || description.length() == 0) {
      valid = indicateError(reportDescriptionView, R.string.required);
    }

    if (valid) {
      // Package up the report
      CnnIReportFile ireportFile = new CnnIReportFile();
      ireportFile.setDescription(description);
      ireportFile.setTitle(subject);
      ireportFile.setFileUri(mediaUri);

      // A null MIME type from the resolver is sent as image/jpeg. This matches isPhoto, which also
      // treats null as a photo.
      String mimeType = getContentResolver().getType(mediaUri);
      if (mimeType == null) {
        mimeType = "image/jpeg";
      }
      ireportFile.setMimeType(mimeType);

      CnnIReportUploadContainer iReportContainer = new CnnIReportUploadContainer();
      iReportContainer.setDescription(description);
      iReportContainer.setSubject(subject);

      String selectedAssignmentId = null;
      // Position 0 (General) and an unfilled spinner (-1) both send GENERAL_ASSIGNMENT_ID and
      // leave selectedAssignmentId null. Position 1 sends the breaking-news id. Position 3, for
      // example, sends the id of the second Story from the feed.
      if (assignmentSpinner.getSelectedItemPosition() > 0) {
        selectedAssignmentId = assignmentIds.get(assignmentSpinner.getSelectedItemPosition());
        iReportContainer.setTopicId(selectedAssignmentId);
      } else {
        iReportContainer.setTopicId(GENERAL_ASSIGNMENT_ID);
      }

      // Empty or missing contact extras are left off the container rather than sent as blank
      // values.
      if (email != null && email.length() > 0) {
        iReportContainer.setEmail(email);
      }

      if (phone != null && phone.length() > 0) {
        iReportContainer.setPhone(phone);
      }

      if (fullName != null && fullName.length() > 0) {
        iReportContainer.setName(fullName);
      }

      // The location comes from a static field on CnnIReportSubmitActivity. When it is null the
      // report goes out without coordinates; otherwise each coordinate is sent as its decimal
      // string.
      Location devLoc = CnnIReportSubmitActivity.currentLocation;
      if (devLoc != null) {
        iReportContainer.setLocationLatitude(Double.toString(devLoc.getLatitude()));
        iReportContainer.setLocationLongitude(Double.toString(devLoc.getLongitude()));
      }

      iReportContainer.addFile(ireportFile);

      // Submit a service request to launch it all
      Intent serviceLaunchIntent = new Intent(this, CnnIReportService.class);
      serviceLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      serviceLaunchIntent.putExtra(CnnIReportService.EXTRA_KEY_REPORT, iReportContainer);
      startService(serviceLaunchIntent);

      // Return to the submit tab and notify user about submission
      Intent newIntent = new Intent(this, CnnIReportTabActivity.class);
      // Position 2 opens the Submit tab of CnnIReportTabActivity. The assignment id is passed
      // along only when a specific assignment, not General, was chosen.
      newIntent.putExtra("position", 2);
      if (selectedAssignmentId != null) {
        newIntent.putExtra(CnnIReportContentActivity.ASSIGNMENT_KEY, selectedAssignmentId);
      }

      startActivity(newIntent);
      Toast.makeText(this, R.string.ireport_upload_n10n_starting, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Shows the message on the field and returns false, so callers can assign the result straight to
   * their validity flag.
   */
  final protected boolean indicateError(TextView tv, int stringId) {
    tv.setError(getString(stringId));
    return false;
  }

  @Override
  public void feedSpaceLoaded(FeedSpace feedSpace) {
    UberLog.i(TAG, "Feed space loaded");
    // Only stream 0 of the assignments feed space is activated.
    feedSpace.activate(0);
  }

  @Override
  public void feedLoadedItems(FeedSpace space, int feedStreamIndex, List<IListNewsItem> items) {

    UberLog.i(TAG, "Feed load succeeded for index %d", feedStreamIndex);

    // Add the general and breaking news assignments
    assignmentIds.clear();
    // The lists are rebuilt from scratch on each load, so repeated deliveries do not duplicate
    // entries.
    assignmentTitles.clear();
    assignmentIds.add(GENERAL_ASSIGNMENT_ID);
    assignmentTitles.add(GENERAL_ASSIGNMENT_TITLE);
    assignmentIds.add(BREAKING_ASSIGNMENT_ID);
    assignmentTitles.add(BREAKING_ASSIGNMENT_TITLE);

    // Only Story items become assignments. For items [Story id 123, another type, Story id 456],
    // the ids become [0, breaking id, 123, 456].
    for (int i = 0; i < items.size(); ++i) {
      if (items.get(i) instanceof Story) {
        assignmentIds.add(((Story) items.get(i)).getUniqueId());
        assignmentTitles.add(((Story) items.get(i)).getHeadline());
      }
    }

    ArrayAdapter<String> titlesAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, assignmentTitles);
    titlesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    assignmentSpinner.setAdapter(titlesAdapter);

    if (assignmentStoryId != null) {
      // With the ids above, an assignmentStoryId of 456 selects position 3. An id not in the list
      // leaves the spinner's default selection.
      int index = assignmentIds.indexOf(assignmentStoryId);
      if (index >= 0) {
        assignmentSpinner.setSelection(index);
      }
    }
  }

  @Override
  public void feedFailedWithError(FeedSpace space, int feedStreamIndex, com.lanvenix.http.Error error) {
    // A failed load is only logged; the spinner keeps whatever it last showed, possibly nothing.
    UberLog.e(TAG, "Feed failed to load for index %d: %s", feedStreamIndex, error.toString());
  }

  @Override
  public void itemLoadedImage(FeedSpace feedSpace, int feedStreamIndex, IListNewsItem item,
      String urlString) {
    // ignore this event
  }

  @Override
  public void itemFailedToLoadImageWithError(FeedSpace feedSpace, int feedStreamIndex,
      IListNewsItem item, String urlString, com.lanvenix.http.Error error) {
    // ignore this event
  }
}
