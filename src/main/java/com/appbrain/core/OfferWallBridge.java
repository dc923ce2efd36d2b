/*
 * Exposes methods to an offer wall's JavaScript page and records the session for an impression
 * report. The page hands over encoded impression data through setImpressionParams, which decodes
 * it on the main thread or a background thread and notifies waiters. getShowableOffers then blocks
 * for that data, up to a time chosen by an experiment, and returns the ids of offers not yet
 * installed as a JSON array. The state moves from STARTING to SHOWN, and then to IMPRESSION_SENT
 * once sendImpression reports the built session record; setNoTracking sets NO_TRACKING instead.
 * Click, close, visibility and open requests are posted to the main thread.
 */
package com.appbrain.core;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.appbrain.KeepClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

import app.ads.AdId;
import model.AdResponseProto;
import model.OfferResponse;
import model.SessionRecord;
import model.SessionRecord.ConversionEventBuilder;
import app.support.BackgroundTask;
import app.support.DebugLog;
import app.support.ExperimentManager;
import app.support.MainThread;
import app.support.PackageHelper;

public class OfferWallBridge implements KeepClass {
    private final Activity activity;
    private final AdId adId;
    private final Callbacks callbacks;
    /**
     * Collects session details from the JavaScript and decode callbacks; sendImpression builds it
     * into the record it reports.
     */
    private final ConversionEventBuilder session = SessionRecord.newBuilder();
    /**
     * Volatile because JavaScript interface methods run on a WebView thread while other threads
     * change the state.
     */
    private volatile BridgeState state = BridgeState.STARTING;
    private final boolean trackingEnabled;
    private ImpressionData impressionData = null;
    private long showTime;
    private long startTime;

    public interface Callbacks {
        void onOpenOfferWall();
        void onDismiss();
        void onRefresh();
    }

    private enum BridgeState {
        STARTING,
        SHOWN,
        IMPRESSION_SENT,
        NO_TRACKING
    }

    /**
     * Decoded impression result. Installed packages are only counted, while packageNames and
     * offerIds hold the packages not yet installed, at matching positions. valid is false when
     * decoding failed.
     */
    static class ImpressionData {
        int installedCount;
        List packageNames;
        List offerIds;
        boolean valid;

        ImpressionData() {
            this.packageNames = new ArrayList();
            this.offerIds = new ArrayList();
            this.valid = true;
        }
    }

    public OfferWallBridge(Activity activity, boolean trackingEnabled, Callbacks callbacks, AdId adId) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.trackingEnabled = trackingEnabled;
        this.adId = adId;
        this.startTime = SystemClock.elapsedRealtime();
    }

    private static AdResponseProto decodeImpressionData(String impressionData) {
        try {
            // Reverses the page's encoding: Base64 text, then gzip, then the protobuf message. Bad
            // Base64 or a stream error gives null.
            return AdResponseProto.parseFrom(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(impressionData, Base64.DEFAULT))));
        } catch (IOException | IllegalArgumentException e) {
            DebugLog.warn("Error decoding imp data " + e.getMessage());
            return null;
        }
    }

    @JavascriptInterface
    public void appClicked(final String packageName, final String offerId, final String appId, final String mediationId, final int position) {
        MainThread.post(new Runnable() {

            public final void run() {
                // The tracking status is read once and is used both to send the impression and in
                // the launch params. A click therefore reports the impression if it has not been
                // sent already.
                boolean trackingActive = OfferWallBridge.this.isTrackingActive();
                if (trackingActive) {
                    OfferWallBridge.this.sendImpression();
                    Analytics.getInstance().trackClick(offerId, appId, mediationId);
                    RemoteConfig.RemoteConfigHolder.INSTANCE.onOfferClicked();
                }
                OfferWallBridge.this.callbacks.onRefresh();
                CarrierInfo.openApp(OfferWallBridge.this.activity, packageName, new CarrierInfo.LaunchParams(trackingActive, offerId, appId,
                        mediationId, position));
            }
        });
    }

    @JavascriptInterface
    public void close() {
        MainThread.post(new Runnable() {

            public final void run() {
                OfferWallBridge.this.session.markClosed();
                OfferWallBridge.this.callbacks.onDismiss();
            }
        });
    }

    @JavascriptInterface
    public void debugLog(String message) {
    }

    @JavascriptInterface
    public String getAdIdString() {
        // A null adId gives the page an empty string.
        return this.adId == null ? "" : this.adId.toString();
    }

    @JavascriptInterface
    public int getSdkVersion() {
        return 190;
    }

    @JavascriptInterface
    public String getShowableOffers() {

        // offers are only handed out once, while still starting
        if (this.state == BridgeState.STARTING) {
            long currentTime = SystemClock.elapsedRealtime();
            int bucket = ExperimentManager.getBucket(ExperimentManager.ExperimentFlag.CHECK_WAIT_TIME, 4);
            ImpressionData impData;
            // wait until setImpressionParams has stored its data, or the wait time ran out
            synchronized (ImpressionData.class) {
                while (this.impressionData == null) {
                    // The deadline is fixed on entry, and each pass waits only for the time that
                    // is left, so wakeups do not extend the total wait. For example, bucket 1
                    // entered at 10000 ms waits until 11100 ms at the latest.
                    long waitLeft = (((long) ((new int[]{500, 1100, 2300, 5000})[bucket])) + currentTime) - SystemClock.elapsedRealtime();
                    if (waitLeft <= 0) {
                        break;
                    }
                    try {
                        // An interrupt only leads back to the deadline check.
                        ImpressionData.class.wait(waitLeft);
                    } catch (InterruptedException e) {
                    }
                }
            }
            impData = this.impressionData;
            String result = "false";
            // Called whether or not usable data arrived in time.
            RemoteConfig.RemoteConfigHolder.INSTANCE.onOffersShown();
            if (impData != null && impData.valid) {
                // impressionData was valid
                this.session.addAllPackageNames(impData.packageNames);
                this.session.setInstalledCount(impData.installedCount);
                JSONArray arr = new JSONArray();
                // Only offers for packages that are not installed go back to the page.
                for (String offerId : (List<String>) impData.offerIds) {
                    arr.put(offerId);
                }
                result = arr.toString();
            } else {
                // no usable impression data
                this.session.setExcluded("ALL");
            }
            this.showTime = SystemClock.elapsedRealtime();
            // Leaving STARTING makes later calls return "false" and allows sendImpression to
            // proceed.
            this.state = BridgeState.SHOWN;
            // With tracking not enabled but a usable impression token, the impression is sent at
            // once in the background.
            if (!this.trackingEnabled && isTrackingActive()) {
                BackgroundTask.executeRunnable(new Runnable() {

                    public final void run() {
                        OfferWallBridge.this.sendImpression();
                    }
                });
            }
            return result;
        } else {
            return "false";
        }
    }

    @JavascriptInterface
    public boolean openInBrowser(String url) {
        // Returns the opposite of openUri's result.
        return !CarrierInfo.openUri(this.activity, Uri.parse(url));
    }

    @JavascriptInterface
    public void setImpressionParams(final String data) {
        // parses the impression (data is compressed, b64 encoded, protobuf)

        Runnable decodeAndStoreNextImpressionData = new Runnable() {

            public final void run() {
                // decode the impression data
                AdResponseProto response = decodeImpressionData(data);
                ImpressionData impData = new ImpressionData();
                if (response == null) {
                    // The "error" token makes isTrackingActive false, so no impression is sent for
                    // this session.
                    OfferWallBridge.this.session.setImpressionToken("error");
                    impData.valid = false;
                } else {
                    OfferWallBridge.this.session.setImpressionToken(response.getImpressionToken());
                    // mark down the list of ads
                    for (int i = 0; i < response.getPackageNameCount(); i++) {
                        String packageName = response.getPackageName(i);
                        if (PackageHelper.isInstalled(packageName)) {
                            impData.installedCount++;
                        } else {
                            impData.packageNames.add(packageName);
                            impData.offerIds.add(response.getOfferId(i));
                        }
                    }
                }
                // store for the later call to getShowableOffers from JS
                synchronized (ImpressionData.class) {
                    // Storing the data under the class lock and notifying wakes a
                    // getShowableOffers call that is waiting for it. A later call replaces earlier
                    // data.
                    OfferWallBridge.this.impressionData = impData;
                    ImpressionData.class.notifyAll();
                }
            }
        };
        // Bucket 1 of the experiment decodes on the main thread; any other bucket decodes in a
        // background task.
        boolean inUiThread = ExperimentManager.getBucket(ExperimentManager.ExperimentFlag.CHECK_IMPRESSION_METHOD2, 2)
                == 1;
        if (inUiThread) {
            MainThread.post(decodeAndStoreNextImpressionData);
        } else {
            BackgroundTask.executeRunnable(decodeAndStoreNextImpressionData);
        }
    }

    public void setNoTracking() {
        this.state = BridgeState.NO_TRACKING;
    }

    @JavascriptInterface
    public void setVisibleAppIndex(final int maxIndex) {

        MainThread.post(new Runnable() {

            public final void run() {
                // keep the highest index seen
                if (!OfferWallBridge.this.session.hasVisibleAppIndex() || maxIndex > OfferWallBridge.this.session.getVisibleAppIndex()) {
                    OfferWallBridge.this.session.setVisibleAppIndex(maxIndex);
                }
            }
        });
    }

    @JavascriptInterface
    public void showOfferWall() {
        MainThread.post(new Runnable() {

            public final void run() {
                OfferWallBridge.this.callbacks.onOpenOfferWall();
            }
        });
    }

    @JavascriptInterface
    public void startDebugLog() {
    }

    private boolean isTrackingActive() {
        // Tracking needs a real impression token: a missing, "error" or "nosend" token, or the
        // NO_TRACKING state, turns it off.
        return this.state != BridgeState.NO_TRACKING && this.session.hasImpressionToken() && !"error".equals(this.session.getImpressionToken()) && !"nosend".equals(this.session.getImpressionToken());
    }

    final void sendImpression() {
        // Nothing is reported while still STARTING, before the offers were handed out.
        if (this.state != BridgeState.STARTING) {
            // The check and the state change happen under one lock, so concurrent click and
            // background calls send at most one impression.
            synchronized (this) {
                if (isTrackingActive() && this.state != BridgeState.IMPRESSION_SENT) {
                    this.state = BridgeState.IMPRESSION_SENT;
                } else {
                    return;
                }
            }
            if (this.trackingEnabled) {
                // The time since shown is -1 if showTime was never set.
                this.session.setTimeSinceShown(this.showTime > 0 ? SystemClock.elapsedRealtime() - this.showTime : -1);
            }
            final SessionRecord record = (SessionRecord) this.session.build();
            new BackgroundTask() {

                @Override
                protected final Object doInBackground() {
                    OfferResponse offerResponse = null;
                    try {
                        // Any exception is printed and gives null, which skips applying settings.
                        offerResponse = ApiClient.getInstance().reportImpression(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return offerResponse;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    OfferResponse response = (OfferResponse) result;
                    if (response != null) {
                        // Settings in the server reply update the remote config after the request
                        // finishes.
                        RemoteConfig.RemoteConfigHolder.INSTANCE.applySettings(response.getSettings());
                    }
                }
            }.execute(new Void[0]);
        }
    }
}
