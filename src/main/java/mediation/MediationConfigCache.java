/*
 * Caches mediation config responses per ad format and ad type, both in memory and in shared
 * preferences. It fetches a new one in the background when the cached copy is missing or stale.
 * The in-memory map is filled from preferences when the singleton is built, and each successful
 * fetch rewrites preferences from the fresh map entries. A missing format or a failed fetch
 * reaches the callback as null.
 */
package mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.appbrain.core.d0_2;
import com.appbrain.core.g1_2;

import app.ads.AdId;
import app.support.AgentInfo;
import app.support.AppContext;
import app.support.BackgroundTask;
import app.support.Callback;

import proto.ConfigRequest;
import proto.ConfigResponse;

import format.AdFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MediationConfigCache {
  private final d0_2 store = d0_2.c();
  private final SharedPreferences prefs =
    AgentInfo.getContext().getSharedPreferences("ab_mediation_cfg", Context.MODE_PRIVATE);
  private final Map<String, CacheEntry> entries;
  private static MediationConfigCache instance;
  private static final long defaultExpiryMs = TimeUnit.DAYS.toMillis(1);
  private static final long wifiExpiryMs = TimeUnit.SECONDS.toMillis(30);

  private static final class CacheEntry {
    private final long expiresAt;
    private final ConfigResponse response;

    private CacheEntry(ConfigResponse response, long expiresAt) {
      this.response = response;
      this.expiresAt = expiresAt;
    }
  }

  /** Gets the singleton instance. */
  public static MediationConfigCache getInstance() {
    if (instance == null) {
      instance = new MediationConfigCache();
    }
    return instance;
  }

  /** Gets the mediation config for a given ad type, using the cache while it is fresh. */
  public final void fetch(
      final AdId adType, final AdFormat.Kind kind, final Callback callback) {
    final AdFormat match = AdapterRegistry.findAdFormat(adType, kind);
    if (match == null) {
      callback.onResult(null);
      return;
    }
    // Key example: kind INTERSTITIAL and an ad type whose value is 12 give "INTERSTITIAL/12".
    final String key = kind.name() + '/' + adType.getValue();
    final CacheEntry cached = entries.get(key);
    if (cached != null && isFresh(cached.expiresAt)) {
      touchFields(cached.response);
      callback.onResult(cached.response);
      return;
    }
    new BackgroundTask() {
      @Override
      protected final Object doInBackground() {
        try {
          ConfigRequest.ConfigRequestBuilder builder =
            ConfigRequest.newBuilder().setAdFormat(match);
          // A stale entry's token is sent along with the new request.
          if (cached != null) {
            builder.setToken(cached.response.getToken());
          }
          return store.d((ConfigRequest) builder.q());
        } catch (IOException e) {
        } catch (com.appbrain.f.a_2 e) {
        }
        // Either caught exception falls through to null, which is not cached and leaves
        // preferences as they were.
        return null;
      }

      @Override
      protected final void onPostExecute(Object result) {
        ConfigResponse response = (ConfigResponse) result;
        touchFields(response);
        if (response != null) {
          // The response's TTL is capped by the current limit; e.g. 3600 s gives min(86400000,
          // 3600000) = 3600000 ms when g1_2.b().n() is false, but only 30000 ms when it is true.
          long cacheTimeMs = Math.min(getExpiryMs(), response.getCacheTtlSeconds() * 1000L);
          entries.put(key, new CacheEntry(response,
                  System.currentTimeMillis() + cacheTimeMs));
          SharedPreferences.Editor editor = prefs.edit();
          // Clearing first means preferences end up holding only fresh entries, each stored as
          // expiresAt, an underscore, then the Base64 response bytes.
          editor.clear();
          for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
            CacheEntry cacheEntry = entry.getValue();
            if (isFresh(cacheEntry.expiresAt)) {
              editor.putString(entry.getKey(),
                      cacheEntry.expiresAt + "_" + Base64.encodeToString(
                              cacheEntry.response.k(), Base64.DEFAULT));
            }
          }
          AppContext.apply(editor);
        }
        callback.onResult(response);
      }
    }.execute(new Void[0]);
  }

  private Map<String, CacheEntry> loadEntries() {
    Map<String, CacheEntry> result = new HashMap<String, CacheEntry>();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      try {
        // Splitting with limit 2 keeps everything after the first underscore as the Base64 part;
        // bad numbers, short values or undecodable bytes throw, and that entry is dropped.
        String[] parts = ((String) entry.getValue()).split("_", 2);
        long expiresAt = Long.parseLong(parts[0]);
        if (isFresh(expiresAt)) {
          ConfigResponse response =
            ConfigResponse.parseFrom(Base64.decode(parts[1], Base64.DEFAULT));
          result.put(entry.getKey(), new CacheEntry(response, expiresAt));
        }
      } catch (Exception e) {
        // Entries that cannot be parsed are skipped
      }
    }
    return result;
  }

  private MediationConfigCache() {
    entries = loadEntries();
  }

  private static boolean isFresh(long expiresAt) {
    long timeFromNow = expiresAt - System.currentTimeMillis();
    // An entry is fresh only if it expires in the future and within the current limit, so a
    // one-day entry with an hour left counts as stale once the 30 s limit applies.
    return timeFromNow > 0 && timeFromNow < getExpiryMs();
  }

  /**
   * Reads every entry and its info once and discards the values.
   */
  private static void touchFields(ConfigResponse response) {
    if (response == null) {
      return;
    }
    for (int i = 0; i < response.getEntryCount(); i++) {
      response.getEntry(i);
      response.getEntryInfo(i);
    }
  }

  private static long getExpiryMs() {
    return g1_2.b().n() ? wifiExpiryMs : defaultExpiryMs;
  }

  private static final String TAG = "g";
}
