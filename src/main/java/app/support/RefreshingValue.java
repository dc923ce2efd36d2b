/*
 * Memoizes a supplier's result, calling it again from refresh only after the maximum age has
 * passed on the elapsed-realtime clock; get returns null before the first refresh.
 */
package app.support;

import android.os.SystemClock;

final class RefreshingValue implements RefreshableValue {
  private final ValueSupplier supplier;
  private final long maxAgeMs;
  private long lastRefreshTime = Long.MIN_VALUE;
  private Object cachedValue;

  public RefreshingValue(long maxAgeMs, ValueSupplier supplier) {
    this.maxAgeMs = maxAgeMs;
    this.supplier = supplier;
  }

  @Override
  public synchronized Object get() {
    return cachedValue;
  }

  @Override
  public synchronized void refresh() {
    long currRealtime = SystemClock.elapsedRealtime();
    // Starting at Long.MIN_VALUE makes the first call fetch. Example: with a 4-hour maximum and a
    // fetch at 1 hour, calls before 5 hours do nothing.
    if (lastRefreshTime < currRealtime - maxAgeMs) {
      lastRefreshTime = currRealtime;
      cachedValue = supplier.get();
    }
  }
}
