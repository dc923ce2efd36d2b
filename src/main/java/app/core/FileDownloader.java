/*
 * Downloads one file into memory by trying each URL in turn through each proxy until one attempt
 * succeeds. run moves state from IN_PROGRESS to SUCCESS, then PRECALLBACK or PRECALLBACK_ERROR,
 * runs the callback once, and ends at COMPLETE or COMPLETE_ERROR. Each failed attempt reports to
 * the failure listener separately. The shared ProxyRegistry is reordered as attempts finish: a
 * proxy that succeeds is moved to the front, and a failing non-direct proxy is removed.
 * setCallback must be called before run reaches PRECALLBACK for the callback to fire.
 */
package app.core;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FileDownloader implements Runnable {
    private String successUrl;
    private List<String> urls;
    private byte[] data = null;
    private DownloadCallback callback = null;
    protected DownloadState state;
    private DownloadFailureListener failureListener;
    private int connectTimeout;
    private int readTimeout;
    private  AppCompatActivity activity;
    private List<ProxyServer> proxies;
    private boolean usingProxy;


    public FileDownloader(String url, DownloadFailureListener listener) {
        this(Collections.singletonList(url), listener);
    }

    public FileDownloader(List<String> urls, DownloadFailureListener listener) {
        this.urls = urls;
        state = DownloadState.READY;
        failureListener = listener;
        connectTimeout = 8000; //8 seconds
        readTimeout = 6000; //6 seconds
        proxies = new ArrayList<>();
        usingProxy = false;
    }

    private synchronized void setState(DownloadState newState) {
        state = newState;
    }

    /**
     * Shared by every instance and appended to under the class lock in log, so lines from
     * concurrent downloads interleave in one string.
     */
    private static String debugLog = "";
    private boolean loggingEnabled = true;

    /**
     * Prefixes the message with the current date and time in the default locale format and
     * terminates it with a newline.
     */
    private static synchronized String formatLogLine(String msg) {
        DateFormat df = DateFormat.getDateTimeInstance();
        String current = df.format(new Date());
        return current + " " + msg + "\n";
    }

    private void log(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(tag, msg);
            synchronized (FileDownloader.class) {
                debugLog += formatLogLine(msg);
            }
        }
    }

    //Returns a detailed log, for debugging purposes
    public static String getLog() {
        return debugLog;
    }

    /**
     * With an activity, the callback is handed to runOnUiThread; if run is not on the UI thread,
     * the callback may execute after run has already set COMPLETE or COMPLETE_ERROR.
     */
    synchronized private void runCallback() {
        if (callback != null) {
            if (activity != null)
                activity.runOnUiThread(callback);
            else {
                log("Download", "runCallback: running callback");
                callback.run();
            }
        }
        else
            log("Download", "runCallback: callback is null!");
    }

    /**
     * Called once per failed URL and proxy attempt, so one download can report several failures
     * before it succeeds.
     */
    private synchronized void runFailureCallback(String url, String error) {
        log("Download", "runFailureCallback: URL: " + url + " Error: " + error);
        failureListener.onFailure(url, error);
    }

    public enum DownloadState {
        READY,
        IN_PROGRESS,
        SUCCESS,
        PRECALLBACK,
        PRECALLBACK_ERROR,
        COMPLETE,
        COMPLETE_ERROR,
    }

    /**
     * Adds to this downloader's own list, not to the shared ProxyRegistry.
     */
    public void addProxies(List<ProxyServer> proxies) {
        this.proxies.addAll(proxies);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns null for a malformed URL; run then skips that proxy without calling the failure
     * listener.
     */
    protected URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    synchronized public DownloadState getState() {
        return state;
    }

    /* Returns the URL from which the file was successfully downloaded, or null */
    public String getSuccessUrl() { return successUrl; }

    public boolean isUsingProxy() { return usingProxy; }

    /**
     * Accepted only before run reaches PRECALLBACK. A false return means the callback will never
     * fire, so the caller has to read getState and getData itself. Because this method and
     * setState share the same lock, the check cannot interleave with a state change.
     */
    public synchronized boolean setCallback(DownloadCallback callback, AppCompatActivity activity) {
        if ((state == DownloadState.SUCCESS) || (state == DownloadState.IN_PROGRESS) || (state == DownloadState.READY)) {
            this.callback = callback;
            this.activity = activity;
            log("Download", "setCallbackParams: setting callback (state = " + state.toString() + ")");
            return true;
        } else {
            log("Download", "setCallbackParams: state = " + state.toString() + ", not setting callback");
            return false;
        }
    }

    public void run() {
        log("Download", "run: starting");
        setState(DownloadState.IN_PROGRESS);
        log("Download", "run: download state changed");

        //If there are multiple URLs, we use them as redundant backups to download the target file
        //On the first success, we quit trying
        for (String url:urls) {
            //Fall back to a direct connection when no proxies are given
            if (proxies.isEmpty()) {
                // Added only to an empty list, so the first URL seeds a single direct entry that
                // the later URLs reuse.
                proxies.add(ProxyServer.direct());
            }

            for (ProxyServer proxy: proxies) {
                try {
                    URL newUrl = toUrl(url);
                    if (newUrl == null)
                        continue;

                    log("Download", "run: final url:" + newUrl.toString());

                    URLConnection connection;
                    // Sets a process-wide default Authenticator for proxied attempts; it is
                    // cleared again after both success and failure.
                    if (! proxy.getType().equals("direct")) {
                        usingProxy = true;
                        log("Download", "run: using proxy " + proxy.getHost());
                        Proxy userProxy = proxy.toProxy();
                        Authenticator auth = proxy.authenticator(newUrl);

                        if (auth != null)
                            Authenticator.setDefault(auth);

                        connection = newUrl.openConnection(userProxy);
                    }
                    else {
                        usingProxy = false;
                        connection = newUrl.openConnection();
                    }

                    if (! newUrl.getProtocol().toLowerCase().equals("https")) {
                        // Do something untrusting here?
                    }

                    // Timeouts are in milliseconds and must be set before getInputStream, which is
                    // where the connection is actually opened.
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);

                    log("Download", "run: after openConnection()");

                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    byte buff[] = new byte[1024];
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    log("Download", "run: starting read");
                    try {
                        while (true) {
                            // Reads in 1024-byte chunks until read returns -1; the finally block
                            // closes the stream even if a read throws.
                            int len = input.read(buff, 0, buff.length);
                            if (len < 0)
                                break;
                            stream.write(buff, 0, len);
                        }
                    } finally {
                        input.close();
                    }
                    // data is set only after the whole body has been read, so a partial read never
                    // leaves bytes behind.
                    data = stream.toByteArray();

                    setState(DownloadState.SUCCESS);
                    log("Download", "run: download state success");

                    //Clean up our proxy stuff
                    Authenticator.setDefault(null);
                    // Moves an equal registry entry to the front so later downloads try it first;
                    // the break stops the proxy loop for this URL.
                    ProxyRegistry.getInstance().promoteProxy(proxy);
                    break;

                } catch (Exception e) {
                    //Clean up even on failure
                    Authenticator.setDefault(null);

                    e.printStackTrace();
                    data = null;

                    log("Download", "run: failure! calling failure callback");

                    // Direct connections are never removed. A proxy removed here stays in this
                    // downloader's own list, so the next URL still tries it.
                    if (proxy != null && !proxy.getType().equals("direct"))
                        ProxyRegistry.getInstance().removeProxy(proxy);

                    // Example: urls [u1, u2] and proxies [P]. If u1 via P fails, the listener
                    // hears about u1, P leaves the registry, and u2 is still tried through P.
                    runFailureCallback(url, e.getMessage());
                    // try the next proxy
                    continue;

                }
            } //for proxy

            // successUrl stays null unless some attempt succeeds; usingProxy reflects only the
            // last attempt made.
            if (getState() == DownloadState.SUCCESS) {
                successUrl = url;
                break;
            }
        } //for url

        // An empty URL list skips both loops and ends in PRECALLBACK_ERROR.
        if (getState() == DownloadState.SUCCESS) {
            setState(DownloadState.PRECALLBACK);
            log("Download", "run: set download state precallback");
        }
        else
            setState(DownloadState.PRECALLBACK_ERROR);

        runCallback();
        if (getState() == DownloadState.PRECALLBACK)
            setState(DownloadState.COMPLETE);
        else
            setState(DownloadState.COMPLETE_ERROR);
    }

    /**
     * Process-wide singleton. The constructor places a direct entry first when the flag for the
     * cached country code is true, and the flag defaults to true.
     */
    public static class ProxyRegistry {
        static ProxyRegistry instance;
        private List<ProxyServer> proxies;

        public static synchronized ProxyRegistry getInstance() {
            if (instance == null)
                instance = new ProxyRegistry();
            return instance;
        }

        private ProxyRegistry() {
            proxies = new ArrayList<>();
            // Always try a non-proxy connection first if enabled
            if (FlagConfig.getInstance().getFlag("proxy_download_direct_first", true, SysInfo.getCachedCountryCode()))
                proxies.add(ProxyServer.direct());
        }

        synchronized public void addProxy(ProxyServer proxy)  {
            proxies.add(proxy);
        }

        synchronized public void addProxies(List<ProxyServer> proxies)  {
            this.proxies.addAll(proxies);
        }

        /**
         * Returns the internal list itself, so changes made through the result alter the registry.
         */
        synchronized public List<ProxyServer> getProxies() {
            return proxies;
        }

        /**
         * Returns false when the proxy is absent. Example: promoting C in [A, B, C] gives [C, A,
         * B]; promoting A leaves the list unchanged.
         */
        synchronized boolean promoteProxy(ProxyServer proxy)
        {
            boolean ret = false;
            int index;
            if ((index = proxies.indexOf(proxy)) != -1) {
                ret = true;
                // Move this proxy to the head of the list only if it wasn't the head of the list already
                if (index != 0) {
                    proxies.remove(index);
                    proxies.add(0, proxy);
                }
            }

            return ret;
        }

        synchronized public boolean removeProxy(ProxyServer proxy)
        {
            // Removes only the first equal entry and returns whether one was found.
            return proxies.remove(proxy);
        }
    }
}
