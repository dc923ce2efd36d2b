/*
 * Holds the mediated ads started for one placement and tracks which loaded ad is current. Loaders
 * add ads one at a time, selectReady picks the current ad as loads finish, and takeReady hands it
 * out once. After that the queue refuses new ads and reports itself as pending.
 */
package mediation;

import app.support.DebugLog;

import java.util.ArrayList;
import java.util.List;

class InterstitialQueue {
  private final List<MediatedInterstitial> items = new ArrayList<MediatedInterstitial>();
  private MediatedInterstitial current;
  private boolean shown;

  /**
   * Destroys every other ad but leaves them in the list; a second call returns null because shown
   * is now set.
   */
  final MediatedInterstitial takeReady() {
    if (shown) {
      return null;
    }
    if (current == null) {
      return null;
    }
    for (MediatedInterstitial ad : items) {
      if (ad != current) {
        ad.destroy();
      }
    }
    shown = true;
    return current;
  }

  final void add(MediatedInterstitial ad) {
    if (shown) {
      DebugLog.warn("Interstitial already shown");
      return;
    }
    items.add(ad);
  }

  /**
   * Returning true once shown stops the loaders from starting another candidate.
   */
  final boolean hasPending() {
    if (shown) {
      return true;
    }
    for (MediatedInterstitial ad : items) {
      MediatedInterstitial.State state = ad.getState();
      if (state == MediatedInterstitial.State.LOADING
          || state == MediatedInterstitial.State.LOADED) {
        return true;
      }
    }
    return false;
  }

  final boolean hasTimedOut() {
    for (MediatedInterstitial ad : items) {
      if (ad.getState() == MediatedInterstitial.State.LOADING_TIMEOUT) {
        return true;
      }
    }
    return false;
  }

  final boolean hasReady() {
    return current != null;
  }

  /**
   * Picks the first LOADED ad in list order and destroys every ad after it; e.g. [A loading, B
   * loaded, C loading] keeps A, makes B current and destroys C.
   */
  final void selectReady() {
    if (shown) {
      DebugLog.warn("Interstitial already shown");
      return;
    }
    MediatedInterstitial loaded = null;
    for (MediatedInterstitial ad : items) {
      if (loaded != null) {
        ad.destroy();
        continue;
      }
      if (ad.getState() == MediatedInterstitial.State.LOADED) {
        loaded = ad;
      }
    }
    current = loaded;
  }

  final void clear() {
    for (MediatedInterstitial ad : items) {
      ad.destroy();
    }
    items.clear();
    current = null;
  }
}
