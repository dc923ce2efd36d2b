/*
 * Relays one mediated ad's events to the loader's tracker and app listener, and on a load failure
 * moves on to the next candidate. Each started ad gets its own adapter bound to its Mediation. All
 * of them share the loader's queue, candidate list and flags.
 */
package mediation;

import com.appbrain.core.k1_2;

import app.support.MainThread;

import proto.Mediation;

final class ListenerAdapter implements MediatedInterstitial.Listener {
  final InterstitialLoader loader;
  final Mediation mediation;
  private boolean adClicked;

  ListenerAdapter(InterstitialLoader loader, Mediation mediation) {
    this.loader = loader;
    this.mediation = mediation;
  }

  @Override
  public final void onLoaded() {
    // Read before selectReady so the app hears onAdLoaded only for the first ad that becomes
    // ready.
    boolean hadReady = loader.queue.hasReady();
    loader.queue.selectReady();
    Tracker.getInstance().onLoaded(loader.placementId, mediation.getId());
    if (hadReady) {
      return;
    }
    loader.listener.onAdLoaded();
  }

  @Override
  public final void onOpened() {
    Tracker.getInstance().onOpened(loader.placementId, mediation.getId());
    loader.listener.onOpened();
  }

  @Override
  public final void onShowTimeout() {
    Tracker.getInstance().onShowTimeout(loader.placementId, mediation.getId());
  }

  @Override
  public final void onClosed() {
    Tracker.getInstance().onClosed(loader.placementId);
    loader.destroy();
    loader.listener.onClosed(adClicked);
  }

  @Override
  public final void onClicked() {
    // Any click is reported as adClicked in the later onClosed.
    adClicked = true;
    Tracker.getInstance().onClicked(loader.placementId);
    loader.listener.onClick();
  }

  @Override
  public final void onLoadFailed(MediationError error) {
    if (error == MediationError.NO_FILL) {
      // After any no-fill, later candidates load with false passed as the first-request flag.
      loader.firstRequest = false;
    }
    Tracker.getInstance().onLoadFailed(loader.placementId, mediation.getId(), error);
    // Starts at most one new ad: it stops while an ad is loading, loaded or shown, skips
    // candidates with no adapter, and ends the placement when none remain.
    while (true) {
      if (loader.queue.hasPending()) {
        break;
      }
      Mediation candidate = loader.candidates.poll();
      if (candidate == null) {
        // A timed-out ad may still finish loading, so one ExpiryTask is posted instead of an
        // immediate no fill; retryScheduled keeps later failures from posting more.
        if (loader.queue.hasTimedOut()) {
          if (!loader.retryScheduled) {
            loader.retryScheduled = true;
            long expiryMs = k1_2.d().c("medinwati", 10000);
            MainThread.postDelayed(new ExpiryTask(loader), expiryMs);
          }
        } else {
          loader.notifyNoFill();
        }
        break;
      }
      AdapterRegistry.InterstitialAdapter adapterLoader =
        AdapterRegistry.createInterstitialAdapter(candidate);
      if (adapterLoader == null) {
        Tracker.getInstance().onLoadFailed(loader.placementId, candidate.getId(),
                  MediationError.ADAPTER_NOT_FOUND);
        continue;
      }
      MediatedInterstitial ad = new MediatedInterstitial(loader.activity,
          adapterLoader, candidate, new ListenerAdapter(loader, candidate));
      loader.queue.add(ad);
      ad.load(loader.firstRequest);
      break;
    }
  }

  @Override
  public final void onOpenFailed(MediationError error) {
    Tracker.getInstance().onOpenFailed(loader.placementId, mediation.getId(), error);
    loader.destroy();
  }
}
