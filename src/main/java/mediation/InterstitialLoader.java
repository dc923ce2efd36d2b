package mediation;

import android.app.Activity;

import com.appbrain.core.a_2;

import app.ads.AdId;
import app.ads.InterstitialListener;
import app.support.AppContext;
import app.support.MainThread;

import format.AdFormat;

/**
 * Entry point for one interstitial placement. Call preload, then show; at most one ad is ever
 * handed out.
 */
public class InterstitialLoader {
  static final String TAG = "d";

  final Activity activity;
  final InterstitialListener listener;
  final AdId adType;
  final String placementId;
  private final a_2.b_2 lifecycleHandle;

  final MediationQueue candidates = new MediationQueue();
  final InterstitialQueue queue = new InterstitialQueue();
  boolean destroyed;
  boolean retryScheduled;
  boolean firstRequest = true;

  private InterstitialLoader(
    final Activity activity, AdId adType, String placementId, InterstitialListener listener) {
    this.activity = activity;
    this.adType = adType;
    this.placementId = placementId;
    this.listener = listener;
    // Only the third lifecycle callback acts: it destroys the loader.
    lifecycleHandle = a_2.a(activity, new a_2.b_2() {
      @Override
      public final void a() {
      }

      @Override
      public final void b() {
      }

      @Override
      public final void c() {
        destroy();
      }
    });
  }

  public static InterstitialLoader create(
    Activity activity, AdId adType, InterstitialListener listener) {
    String placementId = Tracker.getInstance().newPlacementId(adType, AdFormat.Kind.INTERSTITIAL);
    return new InterstitialLoader(activity, adType, placementId, listener);
  }

  /**
   * Ends the placement. It is reached when the config is missing or empty, when no candidate is
   * left and none timed out, or when the wait for a timed-out ad ran out.
   */
  final void notifyNoFill() {
    Tracker.getInstance().onNoFill(placementId);
    destroy();
    listener.onAdFailedToLoad(InterstitialListener.AdError2.NO_FILL);
  }

  /** Loads the interstitial. */
  public final void preload() {
    // The config fetch starts on AppContext's executor; the result arrives in LoadCallback.
    AppContext.getInstance().execute(new Runnable() {
      @Override
      public final void run() {
        MediationConfigCache.getInstance().fetch(
            adType, AdFormat.Kind.INTERSTITIAL, new LoadCallback(InterstitialLoader.this));
      }
    });
  }

  /** Shows the interstitial. Returns true if the ad was shown successfully. */
  public final boolean show() {
    // Also false on a second call, because takeReady returns null once an ad has been taken.
    if (destroyed) {
      return false;
    }
    MediatedInterstitial ad = queue.takeReady();
    if (ad == null) {
      return false;
    }
    boolean success = ad.show();
    if (success) {
      Tracker.getInstance().onShown(placementId);
    }
    return success;
  }

  /** Destroys this interstitial if it has not been destroyed already. */
  public final void destroy() {
    // Posted to the main thread so destroyed and the queue are changed from one thread only.
    // Repeated calls are no-ops.
    MainThread.run(new Runnable() {
      @Override
      public final void run() {
        if (destroyed) {
          return;
        }
        destroyed = true;
        queue.clear();
        a_2.f(lifecycleHandle);
      }
    });
  }
}
