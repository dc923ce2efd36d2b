/*
 * Maps integer ids to interstitial listeners and turns screen events into listener callbacks.
 * register hands out an id at once, and the entry is stored by a task posted to the main thread.
 * dispatch looks the id up on the main thread too, so the SparseArray is only read and written
 * there. A DISMISSED event, or a CREATION_FAILED event, removes the entry, so any later event for
 * that id logs an unknown-id warning.
 */
package com.appbrain.core;

import android.util.SparseArray;

import app.ads.InterstitialListener;
import app.support.DebugLog;
import app.support.MainThread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches events to the registered listeners.
 */
public class ScreenEventRegistry {
    public enum ScreenEvent {
        /**
         * When a {@link ScreenBase} was successfully created.
         */
        CREATED,

        /**
         * When a {@link ScreenBase} was not able to be created.
         */
        CREATION_FAILED,

        /**
         * When a {@link ScreenBase} was dismissed.
         */
        DISMISSED,

        /**
         * When the user clicked on the ad.
         */
        AD_CLICKED,
    }

    private static final class ListenerEntry {
        final InterstitialListener listener;
        /**
         * Both flags start false and are set at most once, so CREATED and AD_CLICKED callbacks
         * fire at most once per entry.
         */
        boolean adClicked;
        boolean created;

        ListenerEntry(InterstitialListener listener) {
            this.listener = listener;
        }
    }

    private static final String LOG_TAG = "j1";

    private static final SparseArray listeners =
            new SparseArray<ListenerEntry>();

    private static final AtomicInteger nextId = new AtomicInteger();

    public static int register(final InterstitialListener listener) {
        if (listener == null) {
            return -1;
        }
        int id = -1;
        // Skips -1 if the counter ever wraps round to it, because -1 is the value meaning "no
        // listener" that dispatch ignores.
        while (id == -1) {
            id = nextId.incrementAndGet();
        }
        final int fId = id;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
            	ListenerEntry entry =
                        new ListenerEntry(listener);
                listeners.put(fId, entry);
            }
        });
        return id;
    }

    public static void dispatch(final int id, final ScreenEvent event) {
        if (id == -1) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                ListenerEntry entry = (ListenerEntry) listeners.get(id);
                if (entry == null) {
                    DebugLog.logWarning("Event listener ID unknown: "
                            + event + " id " + id);
                    return;
                }
                try {
                    switch (event) {
                        // After a CREATED event a failure is reported as a close with the click
                        // state; otherwise it is reported as an error. Either way the entry is
                        // removed, even if the callback throws.
                        case CREATION_FAILED:
                            try {
                                if (entry.created) {
                                    entry.listener.onAdClosed(entry.adClicked);
                                } else {
                                    entry.listener.onAdFailed(
                                            InterstitialListener.AdError2.ERROR);
                                }
                            } finally {
                                listeners.remove(id);
                            }
                            break;

                        // Setting created here lets a later CREATION_FAILED be reported as a
                        // close.
                        case CREATED:
                            if (!entry.created) {
                                entry.created = true;
                                entry.listener.onAdClicked();
                            }
                            break;

                        case DISMISSED:
                            try {
                                entry.listener.onAdClosed(entry.adClicked);
                            } finally {
                                listeners.remove(id);
                            }
                            break;

                        // Records the click so that the later onAdClosed call passes true.
                        case AD_CLICKED:
                            if (!entry.adClicked) {
                                entry.adClicked = true;
                                entry.listener.onAdOpened();
                            }
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }
}
