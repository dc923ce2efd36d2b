/*
 * Minimal key-value cache contract: look up an object by key, store one.
 */
package app.support;

public interface ObjectCache {
  Object get(Object key);

  void put(Object key, Object value);
}
