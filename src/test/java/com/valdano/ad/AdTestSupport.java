package com.valdano.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

/** Waits for the ad code's background loads, running the main looper meanwhile. */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The width of the bitmap the view shows, or 0 when it shows none. */
    public static int bitmapWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
            ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }
}
