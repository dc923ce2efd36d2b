// Stand-in for the VPN engine's log entry: a level, a text and the time it was made.
package com.bridario.core;

import android.content.Context;

public class LogItem {
    private final LogSystem.LogLevel level;
    private final String text;
    private final long timestamp = System.currentTimeMillis();

    public LogItem(LogSystem.LogLevel level, String text) {
        this.level = level;
        this.text = text;
    }

    public LogSystem.LogLevel getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // The text is kept as made, so no context is needed to render it.
    public String getText(Context context) {
        return text;
    }
}
