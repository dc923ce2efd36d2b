/*
 * Single-method receiver for a result delivered after asynchronous work completes.
 */
package app.support;

public interface Callback {
  void onResult(Object result);
}
