/*
 * Access-ordered map behind LruSoftCache: reads move an entry to the end, and an insertion that
 * pushes the size past 100 drops the least recently used entry.
 */
package app.support;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class BoundedLruMap extends
    LinkedHashMap<Object, SoftReference<Object>> {
  final LruSoftCache owner;
  final int maxSize;

  BoundedLruMap(LruSoftCache owner, int size) {
    super(size, 0.75f, true);
    this.owner = owner;
    maxSize = 100;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<Object, SoftReference<Object>> entry) {
    return size() > maxSize;
  }
}
