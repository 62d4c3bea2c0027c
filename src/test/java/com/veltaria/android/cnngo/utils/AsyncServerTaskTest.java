/*
 * Checks how AsyncServerTask routes a request's outcome to the screen. task() builds a subclass
 * whose doSeverRequest throws its parameter when that is a RuntimeException and otherwise echoes
 * it. Its hooks record into the shared seen array. run() waits for execute() to finish, then idles
 * the main looper so that work posted there runs before the asserts. The second test leaves
 * doFailed to the base class and counts the dialogs it shows.
 */
package com.veltaria.android.cnngo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.exceptiion.HttpException;
import com.veltaria.android.cnngo.exceptiion.NetworkException;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AsyncServerTaskTest {

	/**
	 * Slot 0 holds what doSuccess got and slot 1 what doFailed got. The array outlives each run,
	 * so a test clears slot 0 before reusing it.
	 */
	private final Object[] seen = new Object[2];

	/** A task like the screens' own: the request may throw what CnngoService throws. */
	private AsyncServerTask task(Activity activity, final boolean keepDefaultFailure) {
		return new AsyncServerTask(activity) {
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				if (params[0] instanceof RuntimeException) {
					throw (RuntimeException) params[0];
				}
				return "result of " + params[0];
			}

			@Override
			protected void doSuccess(Object result) {
				seen[0] = result;
			}

			@Override
			protected void doFailed(Object result) {
				if (keepDefaultFailure) {
					super.doFailed(result);
				} else {
					seen[1] = result;
				}
			}
		};
	}

	/**
	 * get() with a timeout blocks until the background request is done. Idling the main looper
	 * afterwards lets anything posted to the main thread run before the caller asserts.
	 */
	private void run(AsyncServerTask task, Object param) throws Exception {
		task.execute(param).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void handsASuccessToDoSuccessAndAFailureToDoFailed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		run(task(activity, false), "request");
		assertEquals("result of request", seen[0]);
		assertNull(seen[1]);

		seen[0] = null;
		// The 404 thrown by the request must reach doFailed as the very same object, and doSuccess
		// must get nothing.
		HttpException notFound = new HttpException(404, "url:http://www.cnngo.com/none");
		run(task(activity, false), notFound);
		assertNull(seen[0]);
		assertSame(notFound, seen[1]);
	}

	@Test
	public void theDefaultFailureShowsOneNetworkErrorDialogAtATime() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NetworkException offline = new NetworkException(new UnknownHostException("www.cnngo.com"));

		run(task(activity, true), offline);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.async_service_task_network_content),
				shadowOf(dialog).getMessage().toString());

		// A second failure while the first dialog is still showing adds no dialog, so the count of
		// shown dialogs stays at 1.
		run(task(activity, true), offline);
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		// Once the first dialog is dismissed, the next failure opens a new one, making two shown
		// in all. The last one is dismissed so that no dialog is left showing.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		run(task(activity, true), offline);
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
