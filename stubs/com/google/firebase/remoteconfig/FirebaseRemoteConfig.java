// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig: in-app defaults plus values
// fetched from the URL in the Java system property remoteconfig.url (one JSON object of
// key -> value). Fetched values, once activated, take precedence over the defaults.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unlike the library, getInstance needs no initialized FirebaseApp, and settings and defaults take
 * effect at once, with their tasks already complete when returned.
 */
public class FirebaseRemoteConfig {

    /** System property naming the URL the config values are fetched from. */
    private static final String URL_PROPERTY = "remoteconfig.url";

    private static final String TAG = "FirebaseRemoteConfig";
    private static final int TIMEOUT_MS = 10000;

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile Map<String, String> activated = Collections.emptyMap();
    private volatile FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();
    /**
     * Only no-fetch-yet, success and failure are ever set here, while the library also reports
     * throttled fetches.
     */
    private volatile int lastFetchStatus = FirebaseRemoteConfigInfo.LAST_FETCH_STATUS_NO_FETCH_YET;
    /** URL and time of the last successful fetch, for the minimum fetch interval. */
    private String lastFetchUrl;
    private long lastFetchMillis;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        return completed();
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultValues) {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
            if (entry.getValue() != null) {
                copy.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        defaults = Collections.unmodifiableMap(copy);
        return completed();
    }

    /**
     * Fetches the values on a background thread and activates them on the main looper. The task
     * succeeds with true when new values were activated, with false when the last fetch from the
     * same URL is younger than the minimum fetch interval; it fails when remoteconfig.url is unset
     * or the fetch fails.
     */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        final String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            fail(main, source, new IllegalStateException("System property " + URL_PROPERTY + " is not set"));
            return source.getTask();
        }
        synchronized (this) {
            long interval = settings.getMinimumFetchIntervalInSeconds() * 1000L;
            if (url.equals(lastFetchUrl) && System.currentTimeMillis() - lastFetchMillis < interval) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        source.setResult(false);
                    }
                });
                return source.getTask();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> fetched;
                try {
                    fetched = fetch(url);
                } catch (Exception e) {
                    Log.w(TAG, "fetch from " + url + " failed", e);
                    fail(main, source, e);
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FirebaseRemoteConfig.this) {
                            activated = fetched;
                            lastFetchStatus = FirebaseRemoteConfigInfo.LAST_FETCH_STATUS_SUCCESS;
                            lastFetchUrl = url;
                            lastFetchMillis = System.currentTimeMillis();
                        }
                        Log.d(TAG, "activated " + fetched.size() + " values from " + url);
                        source.setResult(true);
                    }
                });
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return new FirebaseRemoteConfigValue(value);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(lastFetchStatus);
    }

    private void fail(Handler main, final TaskCompletionSource<Boolean> source, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                lastFetchStatus = FirebaseRemoteConfigInfo.LAST_FETCH_STATUS_FAILURE;
                source.setException(e);
            }
        });
    }

    private static Map<String, String> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value != JSONObject.NULL) {
                    values.put(key, String.valueOf(value));
                }
            }
            return Collections.unmodifiableMap(values);
        } finally {
            connection.disconnect();
        }
    }

    private static Task<Void> completed() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
