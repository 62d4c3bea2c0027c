/*
 * Gives the iReport submission screens shared media helpers: a static lookup that turns a media
 * content URI into a micro thumbnail from the media store, and instance methods that pick photo or
 * video from the resolver's MIME type and set a matching label. Subclasses call the thumbnail
 * helper on resume and the label helper on create.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.veltaria.android.cnngo.R;

public class CnnIReportSubmitBaseActivity extends BaseActivity {

  /**
   * The URI's last path segment must be the numeric media id, as in a URI ending in /media/42,
   * which gives 42. A segment that does not parse as an int returns null before any lookup.
   */
  public static Bitmap getThumbnailBitmapForUri(Uri mediaUri, ContentResolver contentResolver) {
    int curMediaId;

    try {
      curMediaId = Integer.parseInt(mediaUri.getLastPathSegment());
    }catch (NumberFormatException e) {
      return null;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    Bitmap curThumb = null;

    String mediaType = contentResolver.getType(mediaUri);
    if (mediaType != null) {
      // Matching is a case-insensitive substring test, so 'image/jpeg' takes the image branch and
      // 'video/mp4' the video branch. Any other type, or a null one, leaves curThumb null for the
      // fallback below.
      if (mediaType.toLowerCase().contains("image")) {
        curThumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                curMediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
      } else if (mediaType.toLowerCase().contains("video")) {
        curThumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                curMediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
      }
    }

    // Fall back to the image thumbnail when no thumbnail was obtained from the
    // media type above.
    if (curThumb == null)  {
      curThumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
              curMediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
    }

    return curThumb;
  }

  protected boolean isPhoto(Uri mediaUri) {
    String mimeType = getContentResolver().getType(mediaUri);
    // A null MIME type counts as a photo.
    return (mimeType == null || mimeType.toLowerCase().contains("image"));
  }

  protected void setMediaLabelForUriInTextView(Uri mediaUri, TextView tView) {
    if (isPhoto(mediaUri)) {
      tView.setText(R.string.ireport_submit_your_photo);
    } else {
      tView.setText(R.string.ireport_submit_your_video);
    }
  }
}
