/*
 * Holds two process-wide cached values. The first is the user-agent string, stored in preferences
 * and fetched again at most once a day. The second is the Play Store version code, recomputed in
 * memory after four hours.
 */
package app.support;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public final class ClientInfo {
  private static final StringPrefValue agentCache =
      new StringPrefValue(System.getProperty("http.agent") + " (deferred init)", "cached_user_agent") {
        @Override
        protected void loadAsync(final Callback callback) {
          // The fetch waits 5 seconds on the main thread, then reads the user agent in a
          // background task and hands it to the callback.
          final Runnable task = new Runnable() {
            @Override
            public void run() {
              Context context = AgentInfo.getContext();
              String result = PlatformCompat.getInstance().getUserAgent(context);
              callback.onResult(result);
            }
          };
          MainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
              BackgroundTask.executeRunnable(task);
            }
          }, 5000);
        }
      };

  private static final RefreshableValue vendingCache;
  static {
    ValueSupplier supplier = new ValueSupplier() {
      @Override
      public Object get() {
        // Yields -1 instead of a version code when getMarketActivity(0) finds nothing.
        if (PackageHelper.getMarketActivity(0) != null) {
          return PlayStoreUtil.getPlayStoreVersionCode("com.android.vending");
        } else {
          return -1;
        }
      }
    };
    vendingCache = new RefreshingValue(TimeUnit.HOURS.toMillis(4), supplier);
  }

  public static RefreshableValue getAgentCache() {
    return agentCache;
  }

  public static RefreshableValue getVendingCache() {
    return vendingCache;
  }
}
