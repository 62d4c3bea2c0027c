package com.veltaria.android.cnngo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.exceptiion.HttpException;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncServerTaskTest {

	private final Object[] seen = new Object[2];

	private AsyncServerTask task(Activity activity) {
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
				seen[1] = result;
			}
		};
	}

	private void run(AsyncServerTask task, Object param) throws Exception {
		task.execute(param).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void handsASuccessToDoSuccessAndAFailureToDoFailed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		run(task(activity), "request");
		assertEquals("result of request", seen[0]);
		assertNull(seen[1]);

		seen[0] = null;
		HttpException notFound = new HttpException(404, "url:http://www.cnngo.com/none");
		run(task(activity), notFound);
		assertNull(seen[0]);
		assertTrue(seen[1] == notFound);
	}
}
