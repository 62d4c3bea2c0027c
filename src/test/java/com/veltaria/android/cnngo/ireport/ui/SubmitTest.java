package com.veltaria.android.cnngo.ireport.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import com.veltaria.android.cnngo.AppHost;
import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.service.CnnIReportService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubs.IReportServer;
import stubs.MemberServer;
import stubs.StubServers;

/**
 * From the Submit tab a reader picks a photo, goes on as a guest, or fails to log in and signs up with the
 * kaptcha, fills the form and sends it; CnnIReportService uploads it to the iReport stand-in. A member stays signed
 * in (HttpUtils outlives a test), so the guest goes first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmitTest {
    private static final byte[] PHOTO = "the photo's bytes".getBytes();

    @Test
    public void guestSendsAPhoto() throws Exception {
        CnnIReportUploadActivity upload = guestUpload();

        // The upload session of a guest is the unclaimed one; the finish call has no field for the guest's details.
        IReportServer.Upload report = send(upload, new LinkedHashMap<String, String>());
        assertEquals("unclaimed", report.author);
        // The guest path never touches the assignment spinner, so the filed form carries topic 0.
        assertEquals("0", report.form.get("ext.topicID"));
    }

    @Test
    public void guestsPhotoGoneBeforeTheUploadFails() throws Exception {
        CnnIReportUploadActivity upload = guestUpload();
        // Removes the file that pickPhoto wrote after it was picked but before sending; assertTrue
        // also proves that it existed.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "flood.jpg")
                .delete());
        // submit still waits for the notification to stop being ongoing, so the failure text is
        // read from the service's final notification.
        Notification failed = submit(upload, new LinkedHashMap<String, String>());
        assertTrue(failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("Error communicating with iReport servers: "));
    }

    @Test
    public void memberSendsAPhoto() throws Exception {
        final MemberServer members = MemberServer.start();
        CnnIReportSubmitOptionsActivity options = pickPhoto();
        // The label shows that the options screen got a photo and not a video.
        assertEquals("Your photo", text(options, R.id.ireport_photo_or_video_label));
        tap(options, R.string.ireport_submit_login);
        CnnIReportLoginActivity login = AppHost.follow(options, CnnIReportLoginActivity.class);
        type(login, R.id.ireport_submit_login_email, "ann@example.org");
        type(login, R.id.ireport_submit_login_password, "guess");
        tap(login, R.string.ireport_submit_login);
        AppHost.waitForIdle();
        assertEquals("The email or password you entered is not correct.", ShadowToast.getTextOfLatestToast());

        tap(options, R.string.ireport_submit_register);
        final CnnIReportRegistrationActivity register = AppHost.follow(options, CnnIReportRegistrationActivity.class);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) register.findViewById(R.id.ireport_submit_reg_kaptcha_display)).getDrawable() != null;
            }
        });
        type(register, R.id.ireport_submit_reg_email, "ann@example.org");
        type(register, R.id.ireport_submit_reg_password, "s3cret");
        type(register, R.id.ireport_submit_reg_username, "Ann Lee");
        type(register, R.id.ireport_submit_reg_kaptcha, members.latestCode());
        ((CheckBox) register.findViewById(R.id.ireport_submit_reg_terms_checkbox)).setChecked(true);
        tap(register, R.string.ireport_submit_register);
        // Registration runs off the main thread, so the next activity is only started once the
        // reply has been handled.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(register).peekNextStartedActivity() != null;
            }
        });
        CnnIReportUploadActivity upload = AppHost.follow(register, CnnIReportUploadActivity.class);
        AppHost.waitForIdle();
        // The reader looks away and back: the assignments load again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(upload);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(upload);
        AppHost.waitForIdle();
        Spinner topics = (Spinner) upload.findViewById(R.id.ireport_submit_assignment_spinner);
        // The spinner holds four entries, and entry 2 is the skyline assignment; selecting it is
        // what makes the form's ext.topicID 600201.
        assertEquals(4, topics.getCount());
        assertEquals("Show us your city's skyline", topics.getItemAtPosition(2));
        topics.setSelection(2);

        // A LinkedHashMap keeps the calls in the order they arrived (start, file, finish), so the
        // toString comparison below is deterministic.
        Map<String, String> progress = new LinkedHashMap<String, String>();
        IReportServer.Upload report = send(upload, progress);
        assertEquals("Ann Lee", report.author);
        assertEquals("600201", report.form.get("ext.topicID"));
        assertEquals("Flooded underpass", report.files.get(0).get("title"));
        assertArrayEquals(PHOTO, report.contents.get(0));
        // Each value joins message, title and state with spaces, as the notification showed them
        // when that call reached the server.
        assertEquals("{start=Sending your iReport: Flooded underpass starting…, file=Sending your iReport: Flooded"
                + " underpass starting…, finish=Sending your iReport: Flooded underpass finishing…}", progress.toString());
    }

    /** Home, the iReport menu, the Submit tab and "Choose a photo"; plays the gallery and returns the photo. */
    static CnnIReportSubmitOptionsActivity pickPhoto() throws Exception {
        // Each caller begins here, so each flow starts on a freshly started device.
        AppHost.startDevice();
        CnnIReportTabActivity tabs = AppHost.follow(AppHost.openIReport(), CnnIReportTabActivity.class);
        tabs.findViewById(R.id.btn_submit).performClick();
        CnnIReportSubmitActivity submit = AppHost.tab(tabs, CnnIReportSubmitActivity.class);
        tap(submit, R.string.ireport_submit_choose_photo);

        // The file has to exist on disk because the provider's row points at its path and the
        // upload reads the bytes from there.
        final File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "flood.jpg");
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        out.write(PHOTO);
        out.close();
        // Registered under the "media" authority, so the content URI handed back below resolves
        // through MediaStoreProvider to the file's DATA path; the id 7 is never checked.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(photo));
        // The activity that the "Choose a photo" tap started must be the image picker; its result
        // is then played back as if the gallery had returned.
        Intent gallery = shadowOf(submit).getNextStartedActivity();
        assertEquals("image/*", gallery.getType());
        shadowOf(submit).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        return AppHost.follow(submit, CnnIReportSubmitOptionsActivity.class);
    }

    /** The photo picked, then "Continue as guest" with an email and the terms accepted. */
    private static CnnIReportUploadActivity guestUpload() throws Exception {
        // The first OK tap comes before the terms box is ticked, so the guard's toast is asserted
        // before the guest goes on.
        CnnIReportSubmitOptionsActivity options = pickPhoto();
        tap(options, R.string.ireport_submit_guest);
        CnnIReportGuestInfoActivity guest = AppHost.follow(options, CnnIReportGuestInfoActivity.class);
        type(guest, R.id.ireport_submit_guest_email, "walker@example.org");
        tap(guest, R.string.ireport_upload_ok);
        assertEquals("You must accept the Terms of Service in order to submit an iReport",
                ShadowToast.getTextOfLatestToast());
        ((CheckBox) guest.findViewById(R.id.ireport_submit_guest_terms_checkbox)).setChecked(true);
        tap(guest, R.string.ireport_upload_ok);
        return AppHost.follow(guest, CnnIReportUploadActivity.class);
    }

    /**
     * Sends the report and returns the report that the stand-in filed; {@code progress} gets what the progress
     * notification shows at each call of the upload service.
     */
    private static IReportServer.Upload send(CnnIReportUploadActivity upload, Map<String, String> progress)
            throws Exception {
        // The count is taken before sending, so get(filed) is this send's report: with two reports
        // already filed, index 2 is the new one.
        IReportServer ireport = IReportServer.start();
        int filed = ireport.filed.size();
        Notification done = submit(upload, progress);
        IReportServer.Upload report = ireport.filed.get(filed);
        assertEquals("Your iReport was sent", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("http://ireport.cnn.com/docs/DOC-" + report.storyId,
                shadowOf(done.contentIntent).getSavedIntent().getDataString());
        return report;
    }

    /**
     * Fills in and sends the report, runs the service the app starts, checks that the upload service's own calls
     * went over HTTPS, and returns the notification that the service leaves.
     */
    private static Notification submit(CnnIReportUploadActivity upload, final Map<String, String> progress)
            throws Exception {
        type(upload, R.id.ireport_story_submit_title, "Flooded underpass");
        type(upload, R.id.ireport_story_submit_description, "The underpass on Fifth is under water.");
        tap(upload, R.string.ireport_submit_send_title);
        assertEquals("Sending your iReport", ShadowToast.getTextOfLatestToast());
        // Sending returns the reader to the tabs while the upload itself runs in the service
        // started below.
        AppHost.follow(upload, CnnIReportTabActivity.class);

        final IReportServer ireport = IReportServer.start();
        final List<String> cleartext = new CopyOnWriteArrayList<String>();
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Map<String, RemoteViews> shown = new LinkedHashMap<String, RemoteViews>();
        StubServers.register(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (!(exchange instanceof HttpsExchange) && !path.endsWith("/file")) {
                    cleartext.add(path);
                }
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    shown.put(path.substring(path.lastIndexOf('/') + 1), n.contentView.clone());
                }
                ireport.handle(exchange);
            }
        }, "ireport.cnn.com");
        try {
            // Robolectric only records a started service, so the test builds it from the recorded
            // intent and runs a single start command itself.
            Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(CnnIReportService.class, report).create().startCommand(0, 1);
            // The service is done once exactly one notification remains and it is no longer
            // flagged ongoing; this holds for success and for failure alike.
            AppHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(notifications).size() == 1
                            && (shadowOf(notifications).getAllNotifications().get(0).flags
                                & Notification.FLAG_ONGOING_EVENT) == 0;
                }
            });
        } finally {
            StubServers.register(ireport, "ireport.cnn.com");
        }
        // Each snapshot is inflated against the upload activity only to read its three text
        // fields.
        for (Map.Entry<String, RemoteViews> state : shown.entrySet()) {
            View view = state.getValue().apply(upload, null);
            progress.put(state.getKey(), text(view, R.id.ireport_n10n_message) + " " + text(view, R.id.ireport_n10n_title)
                    + " " + text(view, R.id.ireport_n10n_state));
        }
        // An empty list means each call other than the file upload used HTTPS.
        assertEquals("[]", cleartext.toString());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** The phone's media store, as far as a picked photo goes: its row names the file (DATA). */
    private static class MediaStoreProvider extends ContentProvider {
        private final File file;

        MediaStoreProvider(File file) {
            this.file = file;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            row.addRow(new Object[] {file.getPath()});
            return row;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view that shows the text. */
    static void tap(Activity activity, int text) {
        // Views are found by the text they show rather than by id, so a missing label fails with
        // the text that was sought.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        if (view == null) {
            throw new AssertionError("nothing shows " + activity.getString(text));
        }
        view.performClick();
    }

    /**
     * Depth-first search in child order that checks a view before its children and returns the
     * first match, or null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
