/*
 * Receives the fetched mediation config for a loader, queues its entries as candidates and starts
 * loading the first one that has an adapter. It uses the same candidate loop as a failed load.
 */
package mediation;

import app.support.Callback;
import app.support.MainThread;

import com.appbrain.core.k1_2;

import proto.ConfigResponse;
import proto.Mediation;

final class LoadCallback implements Callback {
  final InterstitialLoader loader;

  LoadCallback(InterstitialLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void onResult(Object arg) {
    ConfigResponse response = (ConfigResponse) arg;

    // A destroyed loader ignores the config entirely, so no candidates are queued and nothing is
    // reported.
    if (loader.destroyed) {
      // Silently return
      return;
    }

    // A null response also covers fetch errors and a missing ad format, and both of these end as
    // no fill.
    if (response == null || response.getEntryCount() == 0) {
      loader.notifyNoFill();
      return;
    }

    Tracker.getInstance().onConfigReceived(loader.placementId, response.getToken());

    loader.candidates.addAll(response);

    while (true) {
      if (loader.queue.hasPending()) {
        break;
      }
      Mediation candidate = loader.candidates.poll();
      if (candidate == null) {
        // Every candidate lacked an adapter or failed; a timed-out ad gets a delayed ExpiryTask
        // instead of an immediate no fill.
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
}
