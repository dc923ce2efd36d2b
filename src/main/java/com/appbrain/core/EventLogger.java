/*
 * Builds a timestamped name/value event and queues it with EventSender. Nothing is queued when
 * settings are disabled or the remote "convoff" value is nonzero. One lazily created instance is
 * shared by all callers.
 */
package com.appbrain.core;

import proto.LoggedEvent;

/**
 * Allows to log custom events.
 */
public final class EventLogger {
    private static EventLogger instance;

    /**
     * Returns an instance of EventLogger.
     */
    public static synchronized EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    /**
     * Logs an event with an associated value.
     */
    public final void logEvent(String name, int value) {
        if (!SettingsStore.getInstance().isEnabled()) {
            return;
        }
        if (RemoteConfig.getInstance().getInt("convoff", 0) != 0) {
            return;
        }
        // A name longer than 20 characters keeps only its first 20, so a 25-character name loses
        // its last 5. A null name passes through unchanged.
        if (name != null && name.length() > 20) {
            name = name.substring(0, 20);
        }
        LoggedEvent event = LoggedEvent.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setName(name)
                .setValue(value)
                .build();
        EventSender.getInstance().enqueue(event, 10000);
    }

    private EventLogger() {
    }
}
