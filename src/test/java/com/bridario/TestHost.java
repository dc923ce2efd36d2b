package com.bridario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.function.BooleanSupplier;

import standin.MainServer;

/** What the tests share as the app's host: the main looper and the main-server stand-in. */
public final class TestHost {

    /** Lets the main looper run until work on other threads makes the condition true. */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the main-server stand-in and activates its remote config with these values changed
     * ("key=value&..."); returns the stand-in's base URL. The URL is made unique, as one fetched
     * within the minimum fetch interval is not fetched again.
     */
    public static String useConfig(String overrides) throws Exception {
        MainServer.start(0);
        String base = "http://127.0.0.1:" + MainServer.getPort();
        System.setProperty("remoteconfig.url", base + "/config?fetch=" + System.nanoTime() + "&" + overrides);
        boolean[] done = {false};
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(t -> done[0] = true);
        waitFor(() -> done[0]);
        return base;
    }
}
