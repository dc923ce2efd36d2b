/*
 * Wraps one network adapter as a state machine that moves from unset to LOADING, LOADED, OPENING,
 * OPENED and finally DESTROYED, with LOADING_TIMEOUT when the load timer fires first. Adapter
 * callbacks arrive through a, c, d, e and f. Each is checked against the states it accepts, so
 * late or duplicate calls are only logged, and accepted ones are forwarded to the Listener. Load
 * and show each post a timer on the main thread, using durations read when the object is built.
 */
package mediation;

import android.content.Context;
import android.util.Log;

import com.appbrain.core.k1_2;
import com.appbrain.mediation.AppBrainInterstitialAdapter;

import app.support.MainThread;

import proto.Mediation;

import java.util.EnumSet;
import java.util.Set;

class MediatedInterstitial implements AppBrainInterstitialAdapter.a_2 {
  private final Listener listener;
  private final Mediation mediation;
  private final AdapterRegistry.InterstitialAdapter adapterLoader;
  private final Context context;
  private final long loadTimeoutMs;
  private final long showTimeoutMs;

  interface Listener {
    void onLoaded();
    void onLoadFailed(MediationError error);
    void onOpened();
    void onOpenFailed(MediationError error);
    void onShowTimeout();
    void onClosed();
    void onClicked();
  }

  enum State {
    LOADING,
    LOADING_TIMEOUT,
    LOADED,
    OPENING,
    OPENED,
    DESTROYED
  }

  private State state;

  MediatedInterstitial(Context context, AdapterRegistry.InterstitialAdapter adapterLoader,
    Mediation mediation, Listener listener) {
    this.context = context;
    this.adapterLoader = adapterLoader;
    this.mediation = mediation;
    this.listener = listener;
    k1_2 flags = k1_2.d();
    this.loadTimeoutMs = flags.c("medinloti", 5000);
    this.showTimeoutMs = flags.c("medinshoti", 3000);
  }

  /**
   * Every callback goes through here, so all state changes must happen on the main thread.
   */
  private boolean checkState(Set<State> expectedStates, String desc) {
    MainThread.assertMainThread();
    String msg = "Mediated interstitial from " + mediation.getName() + " " + desc;
    if (!expectedStates.contains(state)) {
      Log.println(Log.DEBUG, "AppBrain", msg + ", but ignoring because of unexpected state: " + state);
      return false;
    } else {
      Log.println(Log.DEBUG, "AppBrain", msg);
      return true;
    }
  }

  private void onOpenFailed(MediationError error) {
    if (!checkState(EnumSet.of(State.OPENING), "failed to open: " + error)) {
      return;
    }
    destroy();
    listener.onOpenFailed(error);
  }

  @Override
  public final void a(MediationError error) {
    // A failure during OPENING is an open failure; otherwise it counts as a load failure only from
    // LOADING or LOADING_TIMEOUT.
    if (state == State.OPENING) {
      onOpenFailed(error);
    } else {
      if (!checkState(
              EnumSet.of(State.LOADING, State.LOADING_TIMEOUT), "failed to load: " + error)) {
        return;
      }
      destroy();
      listener.onLoadFailed(error);
    }
  }

  final State getState() {
    return state;
  }

  final void load(boolean isFirstRequest) {
    // Only the first call loads; any later call returns, whatever the state.
    if (state != null) {
      return;
    }
    state = State.LOADING;
    Log.println(Log.DEBUG, "AppBrain", "Requesting mediated interstitial from " + mediation.getName());
    String signal = AdapterRegistry.getLoadParameters(mediation, isFirstRequest);
    boolean isLoading = adapterLoader.load(context, signal, this);
    if (!isLoading) {
      // An adapter that refuses to start is reported through the same failure path, which destroys
      // this ad before onLoadFailed.
      a(MediationError.ERROR);
      return;
    }
    MainThread.postDelayed(new Runnable() {
      @Override
      public final void run() {
        // Timing out reports TIMEOUT but keeps the adapter alive, so a later call to c can still
        // move LOADING_TIMEOUT to LOADED.
        if (state != State.LOADING) {
          return;
        }
        // Timeout
        state = State.LOADING_TIMEOUT;
        Log.println(Log.DEBUG, "AppBrain", "Timeout loading mediated interstitial from " + mediation.getName());
        listener.onLoadFailed(MediationError.TIMEOUT);
      }
    }, loadTimeoutMs);
  }

  final boolean show() {
    if (state != State.LOADED) {
      return false;
    }
    state = State.OPENING;
    Log.println(Log.DEBUG, "AppBrain", "Showing mediated interstitial from " + mediation.getName());
    boolean isShowingAd = adapterLoader.show();
    if (!isShowingAd) {
      onOpenFailed(MediationError.ERROR);
      return false;
    }
    // The show timer only reports; the ad stays OPENING and can still open, close or fail.
    MainThread.postDelayed(new Runnable() {
      @Override
      public final void run() {
        if (state != State.OPENING) {
          return;
        }
        Log.println(Log.DEBUG, "AppBrain", "Timeout showing mediated interstitial from " + mediation.getName());
        listener.onShowTimeout();
      }
    }, showTimeoutMs);
    return true;
  }

  final void destroy() {
    // Repeat calls do nothing, so the queue and the close and failure paths can all call it.
    if (state != State.DESTROYED) {
      Log.println(Log.DEBUG, "AppBrain", "Destroying mediated interstitial from " + mediation.getName());
      state = State.DESTROYED;
      adapterLoader.destroy();
    }
  }

  @Override
  public final void c() {
    // Accepting LOADING_TIMEOUT lets an ad that loaded after its timer fired still become usable.
    if (!checkState(
            EnumSet.of(State.LOADING, State.LOADING_TIMEOUT), "loaded")) {
      return;
    }
    state = State.LOADED;
    listener.onLoaded();
  }

  @Override
  public final void d() {
    if (!checkState(EnumSet.of(State.OPENING), "opened")) {
      return;
    }
    state = State.OPENED;
    listener.onOpened();
  }

  @Override
  public final void e() {
    if (!checkState(EnumSet.of(State.OPENING, State.OPENED), "closed")) {
      return;
    }
    destroy();
    listener.onClosed();
  }

  @Override
  public final void f() {
    // A click while OPENING is taken as proof the ad opened, so it is moved to OPENED without
    // calling onOpened.
    if (state == State.OPENING) {
      state = State.OPENED;
    }
    if (!checkState(EnumSet.of(State.OPENED), "clicked")) {
      return;
    }
    listener.onClicked();
  }
}
