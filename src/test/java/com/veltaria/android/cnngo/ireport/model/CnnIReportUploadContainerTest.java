/*
 * Checks that a report with one attached file comes back whole after a round trip through a
 * Parcel. The report is put in an Intent as a Parcelable extra, the Intent is written to a Parcel,
 * and a new Intent is read back from it. The extra is put under the literal key "report" and read
 * under CnnIReportService.EXTRA_KEY_REPORT, so the test also needs those two keys to match.
 */
package com.veltaria.android.cnngo.ireport.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.veltaria.android.cnngo.ireport.service.CnnIReportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CnnIReportUploadContainerTest {

    @Test
    public void aReportSurvivesTheTripToTheUploadService() {
        CnnIReportFile file = new CnnIReportFile();
        file.setTitle("Storm");
        file.setDescription("Trees down");
        file.setFileUri(Uri.parse("content://media/external/video/media/12"));
        file.setMimeType("video/mp4");
        CnnIReportUploadContainer report = new CnnIReportUploadContainer();
        report.setSubject("Storm");
        report.setDescription("Trees down");
        report.setTopicId("293965");
        report.setLocationLatitude("33.749");
        report.setLocationLongitude("-84.388");
        report.setEmail("guest@example.com");
        report.addFile(file);

        // As CnnIReportUploadActivity sends it and the service reads it back.
        Intent sent = new Intent().putExtra("report", report);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds the parcel, so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the extras bundle find the report's classes when it unparcels
        // them.
        received.setExtrasClassLoader(CnnIReportUploadContainer.class.getClassLoader());

        CnnIReportUploadContainer out = received.getParcelableExtra(CnnIReportService.EXTRA_KEY_REPORT);
        // A different object shows the report was rebuilt from the parcel.
        assertNotSame(report, out);
        assertEquals("Storm", out.getSubject());
        assertEquals("Trees down", out.getDescription());
        assertEquals("293965", out.getTopicId());
        assertEquals("33.749", out.getLocationLatitude());
        assertEquals("-84.388", out.getLocationLongitude());
        assertEquals(1, out.getFiles().size());
        CnnIReportFile outFile = out.getFiles().get(0);
        assertEquals("Storm", outFile.getTitle());
        assertEquals("Trees down", outFile.getDescription());
        assertEquals(Uri.parse("content://media/external/video/media/12"), outFile.getFileUri());
        assertEquals("video/mp4", outFile.getMimeType());
        // The file counts as a video because of the video/mp4 type set above.
        assertTrue(outFile.isVideo());
    }
}
