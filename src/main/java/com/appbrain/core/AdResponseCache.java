/*
 * Loads ad responses keyed by format, variant and extra key, holds results per key with an expiry,
 * and merges concurrent loads for one key into a single background fetch whose result goes to
 * every waiting callback. AdResponse wraps a fetched proto and picks a creative by weighted random
 * choice, skipping installed packages and the package picked last. That last package is stored on
 * the cache, so the rule holds across all responses it gives out.
 */
package com.appbrain.core;

import android.os.SystemClock;
import android.text.TextUtils;

import proto.AdFormat;
import proto.AdRequestProto;
import proto.AdResponseProto;
import app.support.BackgroundTask;
import app.support.Callback;
import app.support.PackageHelper;
import app.support.RandomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdResponseCache {

    private static AdResponseCache instance;

    private static final String TAG = "h";

    /**
     * Maps CacheKey to CacheEntry; an entry counts only until its expiresAt passes.
     */
    private final Map cache = new HashMap();

    /**
     * Maps CacheKey to the callbacks waiting on a fetch; a key is present exactly while its fetch
     * is running.
     */
    private final Map pendingCallbacks = new HashMap();

    /**
     * Package of the most recently picked creative, excluded from the next pick so that the same
     * app is not offered twice in a row.
     */
    private String lastPackage = null;

    public final class AdResponse {

        private final AdResponseProto proto;

        private AdResponse(AdResponseProto adResponseProto) {
            this.proto = adResponseProto;
        }

        public final AdItem toAdContent(int index) {
            return new AdItem(this.proto, index);
        }

        public final boolean isValid() {
            return this.proto.getValid();
        }

        public final String getTemplate() {
            return this.proto.getTemplate();
        }

        /**
         * Candidates are creatives whose package differs from the last pick and is not installed;
         * with none left the result is -1.
         */
        public final int pickCreativeIndex() {
            List<Integer> candidates = new ArrayList<>();
            int totalWeight = 0;
            for (int i = 0; i < this.proto.getPackageCount(); i++) {
                String packageName = this.proto.getPackage(i);
                if (!packageName.equals(AdResponseCache.this.lastPackage) && !PackageHelper.isInstalled(packageName)) {
                    candidates.add(Integer.valueOf(i));
                }
            }
            if (!candidates.isEmpty()) {
                for (Integer index : candidates) {
                    totalWeight += this.proto.getWeight(index.intValue());
                }
                // Weighted random choice among the candidates.
                int remaining = RandomUtil.nextInt(totalWeight);
                // Subtracting weights in list order picks each candidate in proportion to its
                // weight: with weights 3 and 1, a draw of 2 gives -1 at the first and picks it,
                // while a draw of 3 reaches 0 there and -1 at the second.
                for (Integer index : candidates) {
                    remaining -= this.proto.getWeight(index.intValue());
                    if (remaining < 0) {
                        AdResponseCache.this.lastPackage = this.proto.getPackage(index.intValue());
                        return index.intValue();
                    }
                }
            }
            return -1;
        }

        /**
         * Returns null when pickCreativeIndex finds no candidate.
         */
        public final AdItem pickContent() {
            int pickCreativeIndex = pickCreativeIndex();
            if (pickCreativeIndex < 0) {
                return null;
            }
            return toAdContent(pickCreativeIndex);
        }

        public final String getImpressionUrl() {
            return this.proto.getImpressionUrl();
        }

        public final int getCreativeCount() {
            return this.proto.getPackageCount();
        }
    }

    public final void load(AdFormat adFormat, Integer variant, String extraKey, Callback callback) {
        final CacheKey cacheKey = new CacheKey(adFormat, variant, extraKey);
        CacheEntry cacheEntry = (CacheEntry) this.cache.get(cacheKey);
        // A live entry answers at once, on the caller's thread, without touching pendingCallbacks;
        // a null response can be delivered this way too.
        if ((cacheEntry == null || cacheEntry.expiresAt <= SystemClock.elapsedRealtime()) ? false : true) {
            if (callback != null) {
                callback.onResult(cacheEntry.response);
                return;
            }
            return;
        }
        // Checked before the list is added, so only the first caller for a key starts a fetch and
        // later ones just join its list.
        boolean containsKey = this.pendingCallbacks.containsKey(cacheKey);
        List list = (List) this.pendingCallbacks.get(cacheKey);
        if (list == null) {
            list = new ArrayList();
            this.pendingCallbacks.put(cacheKey, list);
        }
        if (callback != null) {
            list.add(callback);
        }
        if (containsKey) {
            return;
        }
        SystemClock.elapsedRealtime();
        new BackgroundTask() {
            @Override
            protected final Object doInBackground() {
                AdRequestProto.AdEventBuilder builder = AdRequestProto.newBuilder();
                if (cacheKey.format != null) {
                    builder.setFormat(cacheKey.format);
                }
                if (cacheKey.variant != null) {
                    builder.setVariant(cacheKey.variant);
                }
                if (!TextUtils.isEmpty(cacheKey.extraKey)) {
                    builder.setExtraKey(cacheKey.extraKey);
                }
                try {
                    return AdFetcher.getInstance().fetch((AdRequestProto) builder.build());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                AdResponseProto adResponseProto = (AdResponseProto) result;
                AdResponse adResponse = adResponseProto == null ? null : new AdResponse(adResponseProto);
                if (adResponse == null || !adResponse.isValid()) {
                    AdResponseCache.this.cache.put(cacheKey, new CacheEntry(adResponse));
                }
                // Removing the list clears the pending mark, so a later load for this key can
                // start a new fetch.
                for (Callback pending : (List<Callback>) AdResponseCache.this.pendingCallbacks.remove(cacheKey)) {
                    pending.onResult(adResponse);
                }
            }
        }.execute(new Void[0]);
    }

    public static AdResponseCache getInstance() {
        if (instance == null) {
            instance = new AdResponseCache();
        }
        return instance;
    }

    /**
     * Equal keys need the same format by identity and equal, possibly null, variant and extra key.
     */
    private static final class CacheKey {

        private final AdFormat format;

        private final Integer variant;

        private final String extraKey;

        private CacheKey(AdFormat adFormat, Integer variant, String extraKey) {
            this.format = adFormat;
            this.variant = variant;
            this.extraKey = extraKey;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) obj;
            if (this.format != cacheKey.format) {
                return false;
            }
            Integer num = this.variant;
            if (num != null ? !num.equals(cacheKey.variant) : cacheKey.variant != null) {
                return false;
            }
            String key = this.extraKey;
            String otherKey = cacheKey.extraKey;
            return key != null ? key.equals(otherKey) : otherKey == null;
        }

        @Override
        public final int hashCode() {
            // Combines the three fields with multiplier 31, null counting as 0, so keys equal
            // under equals hash the same.
            AdFormat adFormat = this.format;
            int hashCode = (adFormat != null ? adFormat.hashCode() : 0) * 31;
            Integer num = this.variant;
            int hashCode2 = (hashCode + (num != null ? num.hashCode() : 0)) * 31;
            String key = this.extraKey;
            return hashCode2 + (key != null ? key.hashCode() : 0);
        }
    }

    private static final class CacheEntry {

        private final AdResponse response;

        private final long expiresAt;

        private CacheEntry(AdResponse adResponse) {
            this.response = adResponse;
            // An entry for a null response lives 2 minutes and one with a response 7 minutes, on
            // the elapsed-realtime clock.
            this.expiresAt = SystemClock.elapsedRealtime() + (adResponse == null ? 120000L : 420000L);
        }
    }
}
