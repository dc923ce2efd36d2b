/*
 * Builds interstitial ads from an AdConfig. Settings go either into the shared config or into
 * builder fields. A supplier wrapped in Lazy builds the x_2 loader from the config, its listener,
 * a y_2 targeting value, pendingTask and finishOnExit, read at the moment the supplier runs.
 * canShow, reached through show or InterstitialUtil, and preload both go through that loader.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import com.appbrain.core.l1_2;
import com.appbrain.core.w_2;
import com.appbrain.core.x_2;
import com.appbrain.core.y_2;

import resources.StringResources;

import app.support.AppContext;
import app.support.DebugLog;
import support.Lazy;
import app.support.ValueSupplier;

public class InterstitialBuilder {
    private final ValueSupplier adLoader;
    private volatile boolean finishOnExit;
    private volatile Runnable pendingTask;
    private final AdConfig config;

    private InterstitialBuilder(AdConfig config) {
        // The supplier reads config through the outer instance when it runs rather than when it is
        // built. Because config is assigned two statements later, get() must not be called during
        // construction.
        this.adLoader = new Lazy(new ValueSupplier() {
            public final Object get() {
                w_2 options = new w_2(InterstitialBuilder.this.config);
                InterstitialListener listener = InterstitialBuilder.this.config.getListener();
                // y_2.a() is called before y_2.f() fetches the targeting value.
                y_2.a();
                StringResources.Targeting targeting = y_2.f();
                return new x_2(options, targeting, listener, InterstitialBuilder.this.pendingTask, InterstitialBuilder.this.finishOnExit);
            }
        });
        this.finishOnExit = true;
        this.config = config;
    }

    /**
     * Only logs an error when a listener is already set. The new listener still replaces the old
     * one.
     */
    private void warnIfListenerSet() {
        if (this.config.getListener() != null) {
            Log.println(Log.ERROR, "AppBrain", "You should only call either setListener() or setFinishOnExit() once");
        }

    }

    public static InterstitialBuilder create() {
        return fromConfig(new AdConfig());
    }

    public static InterstitialBuilder fromConfig(AdConfig config) {
        return new InterstitialBuilder(config);
    }

    /**
     * Package-private, so outside code reaches it through show or InterstitialUtil. It passes
     * context and ctr with two nulls to x_2.e and returns that boolean.
     */
    final boolean canShow(final Context context, final double ctr) {
        return ((x_2)this.adLoader.get()).e(context, null, ctr, null);
    }

    /**
     * Runs on the AppContext executor, so this returns at once. If the loader has not been built
     * yet, it is built on that thread.
     */
    public InterstitialBuilder preload(final Context context) {
        AppContext.getInstance().execute(new Runnable() {
            public final void run() {
                ((x_2)InterstitialBuilder.this.adLoader.get()).b(context);
            }
        });
        return this;
    }

    public InterstitialBuilder setAdId(AdId adId) {
        // A non-interstitial id is rejected with a debug and an Android error log, and the
        // previous id is kept. A null id passes this check and clears the stored id.
        if (adId != null && !adId.isInterstitial()) {
            String msg = "Cannot set non-interstitial adId " + adId + " on InterstitialBuilder. AdId was not set.";
            DebugLog.log(msg);
            Log.println(Log.ERROR, "AppBrain", msg);
            return this;
        } else {
            this.config.setAdId(adId);
            return this;
        }
    }

    /**
     * Defaults to true, as set in the constructor.
     */
    public InterstitialBuilder setFinishOnExit(boolean finishOnExit) {
        this.finishOnExit = finishOnExit;
        return this;
    }

    public InterstitialBuilder setMediator(String mediator) {
        this.config.setMediator(mediator);
        return this;
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.warnIfListenerSet();
        this.config.setListener(listener);
        return this;
    }

    public InterstitialBuilder setDisplayType(AdConfig.DisplayType displayType) {
        this.config.setDisplayType(displayType);
        return this;
    }

    public boolean show(Context context) {
        // The ctr argument is the double returned by l1_2.a().
        return this.canShow(context, l1_2.a());
    }
}
