/*
 * Expiring string stored in ExperimentPrefs under the given key, with its timestamp under key +
 * "_timestamp", fetched again when older than one day; reads fall back to the default value when
 * nothing is stored.
 */
package app.support;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

public abstract class StringPrefValue extends ExpiringValue {
  private final String defaultValue;
  private final String prefKey;

  public StringPrefValue(String defaultValue, String key) {
    super(key, DateUtils.DAY_IN_MILLIS);
    this.defaultValue = defaultValue;
    this.prefKey = key;
  }

  @Override
  protected final Object loadValue(ExperimentPrefs prefs) {
    return prefs.getString(prefKey, defaultValue);
  }

  @Override
  protected final void saveValue(SharedPreferences.Editor editor, Object value) {
    editor.putString(prefKey, (String) value);
  }
}
