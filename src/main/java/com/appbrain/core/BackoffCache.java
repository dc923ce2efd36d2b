package com.appbrain.core;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-key exponential backoff. At most 32 keys are kept; recordUse re-inserts its key, so eviction
 * drops the key used least recently.
 */
final class BackoffCache {
	private final Map<Object, BackoffEntry> entries = new LinkedHashMap<Object, BackoffEntry>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Object, BackoffEntry> eldest) {
			return size() > 32;
		}
	};

	private static final class BackoffEntry {
		/**
		 * The first recorded use starts a 2000ms backoff from now.
		 */
		private long timestamp = SystemClock.elapsedRealtime();
		private long backoffMillis = 2000;
	}

	final synchronized void recordUse(Object key) {
		// Drop expired entries
		for (Iterator<BackoffEntry> iter = entries.values().iterator(); iter.hasNext();) {
			BackoffEntry entry = iter.next();
			// Entries are dropped 30 minutes after their backoff ends.
			if (SystemClock.elapsedRealtime() > entry.timestamp + entry.backoffMillis + 30L * 60 * 1000) {
				iter.remove();
			}
		}
		BackoffEntry entry = entries.remove(key);
		if (entry == null) {
			entry = new BackoffEntry();
		} else {
			entry.timestamp = SystemClock.elapsedRealtime();
			// Backoff grows 2000 → 4000 → … → 128000 → 256000, then stops growing, because 256000
			// exceeds 128000.
			if (entry.backoffMillis <= 128000) {
				// Do not allow for backoff to get larger than max
				entry.backoffMillis *= 2;
			}
		}
		entries.put(key, entry);
	}

	/**
	 * After this, the next recordUse starts again at 2000ms.
	 */
	final synchronized void invalidate(Object key) {
		entries.remove(key);
	}

	/**
	 * Checks remaining cooldown time for given key object.
	 * 
	 * @param key object to key the cooldown status on
	 * @return remaining cooldown time in milliseconds or 0 if no cooldown
	 *         required
	 */
	final synchronized long getRemainingBackoff(Object key) {
		BackoffEntry entry = entries.get(key);
		// Expired entries read as 0 but are left in the map; only recordUse removes them.
		if (entry == null || SystemClock.elapsedRealtime() > entry.timestamp + entry.backoffMillis + 30L * 60 * 1000) {
			return 0;
		}
		// Example: recorded at t=10000 with 4000ms gives 1500 at t=12500, and 0 from t=14000
		// onward.
		long remaining = entry.timestamp + entry.backoffMillis - SystemClock.elapsedRealtime();
		if (remaining < 0) {
			return 0;
		}
		return remaining;
	}
}
