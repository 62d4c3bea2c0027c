/*
 * Checks that the manager registers with the push stub server and keeps that state. A fresh
 * instance starts unregistered, the register call is driven by idling the main looper, and
 * afterwards a new instance reads as registered while the stub's latest registration carries the
 * package name and the key.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class EvdeNorManagerTest {

    @Test
    public void registersWithThePushHostAndRemembersIt() throws Exception {
        PushServer server = PushServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        EvdeNorManager manager = new EvdeNorManager(context);
        assertFalse(manager.isRegistered());

        // A key made unique per run, so the final assertion ties the last registration to this
        // run.
        String apiKey = "key-" + System.nanoTime();
        manager.registerWithC2DM("sender", PushServer.HOST, apiKey);
        // Polls every 20 ms for up to 10 seconds, draining the main looper each time so that
        // posted work can complete.
        for (long end = System.currentTimeMillis() + 10000; !manager.isRegistered() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new EvdeNorManager(context).isRegistered());
        assertEquals(context.getPackageName(), server.registrations.get(server.registrations.size() - 1).get("app"));
        assertEquals(apiKey, server.registrations.get(server.registrations.size() - 1).get("api_key"));
    }
}
