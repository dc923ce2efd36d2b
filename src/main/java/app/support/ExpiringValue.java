/*
 * Caches one value loaded from ExperimentPrefs and fetches it again in the background when its
 * stored timestamp is older than the maximum age. get loads lazily from preferences and never
 * starts a fetch. refresh hands the staleness check to AppContext.runAsync, and a fetched result
 * is stored together with a fresh timestamp.
 */
package app.support;

import android.content.SharedPreferences;

/**
 * A value stored in the preferences, which can expire.
 */
public abstract class ExpiringValue implements RefreshableValue {
  private boolean loaded;
  private Object value;
  /**
   * True while a fetch is in flight, so repeated refresh calls start only one.
   */
  private boolean refreshing;
  private final String timestampKey;
  private final long maxAgeMillis;

  public ExpiringValue(String key, long maxAgeMillis) {
    timestampKey = key + "_timestamp";
    this.maxAgeMillis = maxAgeMillis;
  }

  private synchronized void store(Object value) {
    ExperimentPrefs prefs = AppContext.get().prefs();
    SharedPreferences.Editor editor = prefs.edit();
    this.value = value;
    saveValue(editor, value);
    editor.putLong(timestampKey, System.currentTimeMillis());
    AppContext.commit(editor);
    refreshing = false;
  }

  private void ensureLoaded() {
    if (!loaded) {
      loaded = true;
      value = loadValue(AppContext.get().prefs());
    }
  }

  private synchronized void refreshIfStale() {
    ensureLoaded();
    boolean refresh = !refreshing;
    if (refresh) {
      long timestamp = AppContext.get().prefs().getLong(timestampKey, 0);
      long now = System.currentTimeMillis();
      // Stale when the stored time lies in the future or is more than maxAgeMillis old. A missing
      // timestamp reads as 0, so a value never saved is always stale. Example: a maximum age of
      // one day and a save 25 hours ago: stale.
      refresh = timestamp > now || timestamp < now - maxAgeMillis;
    }
    if (refresh) {
      refreshing = true;

      loadAsync(new Callback() {
        @Override
        public void onResult(Object result) {
          store(result);
        }
      });
    }
  }

  @Override
  public synchronized Object get() {
    ensureLoaded();
    return value;
  }

  @Override
  public void refresh() {
    AppContext.get().runAsync(new Runnable() {
      @Override
      public void run() {
        refreshIfStale();
      }
    });
  }

  /**
   * Reads the stored value from the preferences.
   */
  protected abstract Object loadValue(ExperimentPrefs prefs);

  protected abstract void saveValue(SharedPreferences.Editor editor, Object value);

  /**
   * Produces a fresh value and passes it to the callback.
   */
  protected abstract void loadAsync(Callback callback);
}
