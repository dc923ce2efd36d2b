// Stand-in for the VPN engine's status hub: passes state changes to the state listeners and log
// items to the log sinks, on the thread that reports them.
package com.bridario.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogSystem {
    public enum LogLevel { INFO, ERROR, VERBOSE }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogSink {
        void log(LogItem logItem);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogSink> logSinks = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogSink sink) {
        if (!logSinks.contains(sink))
            logSinks.add(sink);
    }

    /** Logs the state as an INFO item, then tells each state listener. */
    public static void updateState(String state, String message, int resId, ConnectionStatus level, Intent intent) {
        log(LogLevel.INFO, state + " " + message);
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, resId, level, intent);
    }

    public static void log(LogLevel level, String text) {
        LogItem item = new LogItem(level, text);
        for (LogSink sink : logSinks)
            sink.log(item);
    }
}
