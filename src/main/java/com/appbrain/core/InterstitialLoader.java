/*
 * Drives one interstitial through a state machine from preload to show to dismissal. It loads
 * through a mediation loader when the ad id is registered for mediation, and otherwise goes
 * straight to ScreenFactory. Preloads are delayed by per-ad-id backoffs shared by every loader.
 * Each load attempt gets a fresh proxy listener, so callbacks from an older attempt are dropped by
 * identity. The proxy's callbacks change state and are forwarded to the app's listener, and the
 * public methods and callbacks are synchronized on the loader.
 */
package com.appbrain.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import app.ads.AdId;
import app.ads.InterstitialListener;
import app.support.DebugLog;
import app.support.MainThread;
import mediation.MediationAdIds;
import proto.AdFormat2;
import proto.TargetingProto.TargetingRule;

/** Holds the InterstitialLoader listener, options etc. */
public class InterstitialLoader {
    /**
     * Shared by all loaders and keyed by ad id: a no-fill starts a backoff for that id, and a
     * successful markPreloaded clears it.
     */
    private static final BackoffCache noFillBackoff = new BackoffCache();
    /**
     * Also shared and keyed by ad id: a failed mediated load starts a backoff, and a successful
     * mediated load clears it.
     */
    private static final BackoffCache loadBackoff = new BackoffCache();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissCallback;
    /**
     * Posted with a delay while a backoff is active; every setState call removes it, so any state
     * change cancels a pending preload.
     */
    private final Runnable preloadRunnable = new Runnable() {
        @Override
        public final void run() {
            InterstitialLoader.this.onScheduledPreload();
        }
    };
    private final InterstitialListener listener;
    private final boolean mediationEnabled;
    private final TargetingRule targeting;
    private Activity activity;
    /**
     * Replaced on each resetListener call; callbacks that arrive through any earlier instance are
     * ignored.
     */
    private InterstitialListener listenerProxy;
    private State state = State.CLOSED;
    private ProfileSaver options;
    private mediation.InterstitialLoader mediator;
    /**
     * Set by every preload call and never cleared in this class. On dismissal it decides whether a
     * loader that was shown without a preload preloads again.
     */
    private boolean preloadRequested;
    /**
     * Passed to shouldShowOffer as the preload time; show sets it to 0 when it shows without a
     * prior preload.
     */
    private long lastPreloadTime;

    public InterstitialLoader(final ProfileSaver options, TargetingRule targeting,
            InterstitialListener listener, Runnable dismissCallback, boolean mediationEnabled) {
        this.options = options;
        this.targeting = targeting;
        this.listener = listener;
        this.dismissCallback = dismissCallback;
        this.mediationEnabled = mediationEnabled;
    }

    /**
     * Preloads an interstitial in the background for the given options.
     */
    private void preload() {
        preloadRequested = true;
        // A preload that is already pending, scheduled or done is ignored, so repeated calls don't
        // stack.
        if (state == State.PRELOADING
                || state == State.PRELOADED
                || state == State.PRELOAD_SCHEDULED
                || state == State.SHOWING_WITH_PENDING_PRELOAD) {
            Log.w("AppBrain", "Interstitial already preloaded, ignoring preload");
            return;
        }
        // While an ad is showing, the request is remembered as SHOWING_WITH_PENDING_PRELOAD and
        // replayed by onInterstitialDismissed.
        if (state == State.SHOWING || state == State.SHOWING_WITHOUT_PRELOAD) {
            Log.i("AppBrain", "Interstitial is showing, preload is scheduled for when interstitial"
                    + " is closed.");
            setState(State.SHOWING_WITH_PENDING_PRELOAD);
            return;
        }
        // The wait is the larger of the two backoffs: 2000 ms for no-fill and 5000 ms for load
        // gives 5000 ms. onScheduledPreload reruns this method when the wait ends.
        long timeLeft = getPreloadDelay();
        if (timeLeft > 0) {
            Log.i("AppBrain", "Scheduling preload in " + (timeLeft / 1000.0) + " sec.");
            setState(State.PRELOAD_SCHEDULED);
            handler.postDelayed(preloadRunnable, timeLeft);
            return;
        }
        lastPreloadTime = System.currentTimeMillis();
        AdId adId = ProfileSaver.validateAdId(options.getAdId());
        // Mediation is used only when it is enabled and the validated id is registered. Otherwise
        // markPreloaded(null) marks the ad ready at once, subject to its policy check.
        if (mediationEnabled && MediationAdIds.getInstance().containsAdId(adId)) {
            // State and proxy are set before the mediator is created, so the mediator's callbacks
            // carry the current listenerProxy. resetListener also destroys any previous mediator.
            setState(State.PRELOADING);
            resetListener();
            this.mediator = mediation.InterstitialLoader
                    .create(activity, adId, listenerProxy);
            this.mediator.preload();
        } else {
            // No mediation
            markPreloaded(null);
        }
    }

    private void setState(State state) {
        // Removing the runnable on every transition keeps a stale scheduled preload from firing
        // after the loader has moved on.
        handler.removeCallbacks(preloadRunnable);
        this.state = state;
    }

    /**
     * Returns false and reports NO_FILL when policy refuses; otherwise appends the tag to existing
     * analytics, e.g. "a=1" and "not_preloaded" become "a=1&not_preloaded".
     */
    private boolean markPreloaded(String customAnalytics) {
        // Uses the targeting given to the constructor, not the targeting passed to show.
        if (!InterstitialPolicy.getInstance().shouldShowInterstitial(targeting)) {
            onNoFill();
            return false;
        }
        setState(State.PRELOADED);
        resetListener();
        if (!TextUtils.isEmpty(customAnalytics)) {
            if (!TextUtils.isEmpty(options.getCustomAnalytics())) {
                customAnalytics = options.getCustomAnalytics() + "&" + customAnalytics;
            }
            // The options object is replaced by a copy carrying the combined analytics; the other
            // fields are kept.
            options = new ProfileSaver(options, customAnalytics);
        }
        noFillBackoff.invalidate(options.getAdId());
        if (listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onAdLoaded();
                }
            });
        }
        return true;
    }

    private synchronized boolean onInterstitialLoaded(InterstitialListener listener) {
        // Callbacks from a proxy that resetListener has since replaced are rejected here, as in
        // the other handlers.
        if (listener != listenerProxy) {
            return false;
        }
        if (state != State.PRELOADING) {
            DebugLog.warn("Unexpected state in onInterstitialLoaded: " + state);
            return false;
        }
        DebugLog.check(mediator != null,
                "wrappedListener.onAdLoaded() should only be called when mediating");
        // A successful mediated load clears the load backoff for this ad id.
        loadBackoff.invalidate(options.getAdId());
        setState(State.PRELOADED);
        return true;
    }

    private synchronized void onScheduledPreload() {
        // Only proceeds from PRELOAD_SCHEDULED.
        if (state != State.PRELOAD_SCHEDULED) {
            DebugLog.warn("Unexpected state in onScheduledPreload: " + state);
            return;
        }
        // The state moves to CLOSED first because preload ignores PRELOAD_SCHEDULED as already
        // pending.
        setState(State.CLOSED);
        preload();
    }

    private void setActivity(Context context) {
        Activity activity = MainThread.getActivity(context);
        // Every preloadFor and show call must use the same activity that an earlier call on this
        // loader used.
        DebugLog.check(this.activity == null || this.activity == activity,
                "InterstitialBuilder used with multiple activities");
        this.activity = activity;
    }

    private synchronized boolean onInterstitialFailedToLoad(InterstitialListener listener) {
        if (listener != listenerProxy) {
            return false;
        }
        // A load error while showing is handled as a dismissal, so the loader closes and may
        // preload again.
        if (isShowing()) {
            Log.w("AppBrain", "Interstitial loading error while showing");
            return onInterstitialDismissed(listener);
        }
        if (state != State.PRELOADING) {
            DebugLog.warn("Unexpected state in onInterstitialFailedToLoad: " + state);
            return false;
        }
        DebugLog.check(mediator != null,
                "wrappedListener.onAdFailedToLoad() should only be called when mediating");
        // Starts the load backoff for this ad id. CLOSED lets the next preload call go through
        // once the backoff has passed.
        loadBackoff.recordUse(options.getAdId());
        setState(State.CLOSED);
        return true;
    }

    private long getPreloadDelay() {
        // Both caches are read for the same ad id; 0 means no wait.
        return Math.max(noFillBackoff.getRemainingBackoff(options.getAdId()),
                loadBackoff.getRemainingBackoff(options.getAdId()));
    }

    private synchronized boolean onInterstitialPresented(InterstitialListener listener) {
        // Accepted only from the current proxy while showing; the result of DebugLog.check becomes
        // the return value.
        return listener == listenerProxy
                && DebugLog.check(isShowing(), "Unexpected state in onInterstitialPresented: "
                        + state);
    }

    private void onNoFill() {
        // The loader closes, drops the proxy and starts the no-fill backoff, so the next preload
        // for this ad id waits.
        setState(State.CLOSED);
        resetListener();
        noFillBackoff.recordUse(options.getAdId());
        if (listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onAdFailed(InterstitialListener.AdError2.NO_FILL);
                }
            });
        }
    }

    private synchronized boolean onInterstitialClick(InterstitialListener listener) {
        return listener == listenerProxy
                && DebugLog.check(isShowing(), "Unexpected state in onInterstitialClick: "
                        + state);
    }

    private boolean isShowing() {
        return state == State.SHOWING
                || state == State.SHOWING_WITHOUT_PRELOAD
                || state == State.SHOWING_WITH_PENDING_PRELOAD;
    }

    private synchronized boolean onInterstitialDismissed(InterstitialListener listener) {
        if (listener != listenerProxy) {
            return false;
        }
        if (!isShowing()) {
            DebugLog.warn("Unexpected state in onInterstitialDismissed: " + state);
            return false;
        }
        // The state is captured before setState overwrites it.
        State previousState = state;
        setState(State.CLOSED);
        // Preloads again when a preload was requested during the show. It also preloads when a
        // loader that once asked for a preload was shown without one. For example,
        // SHOWING_WITH_PENDING_PRELOAD becomes CLOSED and then preload() runs.
        if (previousState == State.SHOWING_WITH_PENDING_PRELOAD
                || previousState == State.SHOWING_WITHOUT_PRELOAD && preloadRequested) {
            if (previousState == State.SHOWING_WITHOUT_PRELOAD) {
                Log.w("AppBrain",
                        "Preloaded InterstitialBuilder is being reused unpreloaded, forcing "
                                + "preload now.");
            }
            preload();
        }
        return true;
    }

    private void resetListener() {
        // Each method forwards to the app's listener only when the matching handler accepts the
        // call, meaning this proxy is still current and the state fits.
        listenerProxy = new InterstitialListener() {
            @Override
            public final void onAdOpened() {
                if (InterstitialLoader.this.onInterstitialClick(this) && listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public final void onAdClosed(boolean adClicked) {
                if (InterstitialLoader.this.onInterstitialDismissed(this)) {
                    if (listener != null) {
                        listener.onAdClosed(adClicked);
                    }
                    // The dismiss callback runs only for an accepted close, never for a stale
                    // proxy.
                    runDismissCallback();
                }
            }

            @Override
            public final void onAdClicked() {
                if (InterstitialLoader.this.onInterstitialPresented(this) && listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public final void onAdFailed(AdError2 error) {
                if (InterstitialLoader.this.onInterstitialFailedToLoad(this) && listener != null) {
                    listener.onAdFailed(error);
                }
            }

            @Override
            public final void onAdLoaded() {
                if (InterstitialLoader.this.onInterstitialLoaded(this) && listener != null) {
                    listener.onAdLoaded();
                }
            }
        };
        // Replacing the proxy also ends the old mediator, so it can no longer deliver callbacks
        // through a stale proxy.
        if (mediator != null) {
            mediator.destroy();
            mediator = null;
        }
    }

    private void runDismissCallback() {
        if (dismissCallback != null) {
            // Posted to the main thread. show also runs it on every failure path.
            MainThread.post(dismissCallback);
        }
    }


    public final synchronized void preloadFor(Context context) {
        setActivity(context);
        // Records the activity before preloading, because the mediation branch of preload needs
        // it.
        preload();
    }

    public final synchronized boolean show(Context context, TargetingRule targeting,
            double price, AdFormat2 adFormat) {
        setActivity(context);
        boolean success = true;
        // Fails while a preload is running or scheduled, and also while an ad is already showing.
        if (state == State.PRELOADING
                || state == State.PRELOAD_SCHEDULED) {
            Log.i("AppBrain", "Interstitial is still preloading.");
            success = false;
        }
        if (success && isShowing()) {
            Log.i("AppBrain", "Interstitial is already showing.");
            success = false;
        }
        if (success) {
            // While either backoff is running, show fails and reports how long is left, for
            // example 5000 ms as 5.0 sec.
            long timeLeft = getPreloadDelay();
            if (timeLeft > 0) {
                Log.i("AppBrain", "Interstitial will be ready again in " + (timeLeft / 1000.0)
                        + " sec.");
                success = false;
            } else {
                boolean isLoaded = state == State.PRELOADED;
                if (!isLoaded) {
                    Log.i("AppBrain", "Interstitial is not yet preloaded. Preloading now.");
                    // Showing without a preload resets the preload time to 0, which
                    // shouldShowOffer then saves. markPreloaded tags the analytics with
                    // "not_preloaded" and may refuse under the policy.
                    lastPreloadTime = 0;
                    if (!markPreloaded("not_preloaded")) {
                        success = false;
                    }
                }
                if (success) {
                    DebugLog.check(listenerProxy != null, "Wrapped listener should always be "
                            + "initialized");
                    // A mediated ad skips the offer policy. Otherwise the targeting parameter, not
                    // the field, decides. It also sets hasTargeting for the task.
                    boolean showOffer =
                            mediator != null || InterstitialPolicy.getInstance()
                                    .shouldShowOffer(targeting, lastPreloadTime);
                    success = success && showOffer;

                    if (success) {
                        // The state moves to showing before the task is posted, so a second show
                        // call in between fails.
                        setState(isLoaded ? State.SHOWING : State.SHOWING_WITHOUT_PRELOAD);
                        MainThread.post(new ShowInterstitialTask(activity,
                                targeting != null,
                                options, listenerProxy, mediator, price, adFormat));
                    }
                }
            }
        }
        // Every failed show still runs the dismiss callback, so callers are notified either way.
        if (!success) {
            runDismissCallback();
        }
        return success;
    }

    private enum State {
        CLOSED,
        PRELOADING,
        PRELOADED,
        PRELOAD_SCHEDULED,
        SHOWING,
        SHOWING_WITHOUT_PRELOAD,
        SHOWING_WITH_PENDING_PRELOAD
    }
}
