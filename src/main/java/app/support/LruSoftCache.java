/*
 * Values sit behind soft references in a BoundedLruMap, so the collector may clear them under
 * memory pressure, and each read also refreshes recency.
 */
package app.support;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

/**
 * A cache that uses soft references and an LRU eviction strategy. It holds at
 * most 100 entries.
 */
public final class LruSoftCache implements ObjectCache {
  private final LinkedHashMap<Object, SoftReference<Object>> cache;

  public LruSoftCache() {
    // ceil(100 / 0.75) + 1 = 135, so 100 entries fit without resizing at load factor 0.75.
    int capacity = (int) Math.ceil(100 / 0.75f) + 1;
    cache = new BoundedLruMap(this, capacity);
  }

  @Override
  public Object get(Object key) {
    SoftReference<Object> ref = cache.get(key);
    Object result;
    if (ref == null) {
      result = null;
    } else {
      result = ref.get();
      // A cleared reference is removed and reported as null, the same as a missing key or a stored
      // null.
      if (result == null) {
        cache.remove(key);
      }
    }
    return result;
  }

  @Override
  public void put(Object key, Object value) {
    if (value == null) {
      cache.put(key, null);
    } else {
      cache.put(key, new SoftReference<Object>(value));
    }
  }
}
