/*
 * Decides whether to log an ad string as a sample, with one throttled sampler for banners and one
 * for interstitials. Each sampler lets at most one decision through per 30 seconds of elapsed
 * realtime. It then sends with probability 1 / 2^n, where n comes from a remote config key and
 * defaults to 3, giving one in eight.
 */
package com.appbrain.core;

import android.os.SystemClock;

/**
 * Randomly reports samples of ad strings, at most once every 30 seconds per sampler.
 */
public final class SampleReporter {
  private static final SampleReporter bannerSampler = new SampleReporter();
  private static final SampleReporter interstitialSampler = new SampleReporter();
  /**
   * Starts at Long.MIN_VALUE so that the first call always passes the 30-second check.
   */
  private long lastSampleTime = Long.MIN_VALUE;

  public static void sampleBanner(String adString) {
    bannerSampler.sample(adString, "bcsample");
  }

  /**
   * Synchronized so that two threads cannot both pass the window check. The time is recorded
   * before the random draw, so a call that ends up not sent still blocks the next 30 seconds.
   */
  private synchronized void sample(String adString, String configKey) {
    long uptime = SystemClock.elapsedRealtime();
    if (lastSampleTime >= uptime - 30000) {
      // Don't sample again
      return;
    }
    lastSampleTime = uptime;

    RemoteConfig config = RemoteConfig.RemoteConfigHolder.INSTANCE;
    int samplePower = RemoteConfig.getInt(configKey, 3);

    boolean shouldSend = Math.random() < (1.0 / (1 << samplePower));

    if (shouldSend) {
      EventLogger.getInstance().logSample(adString, samplePower);
    }
  }

  public static void sampleInterstitial(String adString) {
    interstitialSampler.sample(adString, "icsample");
  }

  /**
   * Builds up a HTTP query with query parameters based on values about an ad.
   */
  static final class QueryBuilder {
    private final StringBuilder buf = new StringBuilder();

    /**
     * Every parameter is prefixed with "&", so the result is meant to be appended to a URL that
     * already has a query. An empty builder yields "".
     */
    private QueryBuilder appendParam(String key, final String val) {
      buf.append("&");
      buf.append(key);
      buf.append("=");
      buf.append(val);
      return this;
    }

    public QueryBuilder withItemType(int itemType) {
      return appendParam("it", String.valueOf(itemType));
    }

    public QueryBuilder withCategory(String category) {
      return appendParam("ic", category);
    }

    public QueryBuilder withSmallMode(boolean smallMode) {
      return appendParam("sm", smallMode ? "1" : "0");
    }

    public QueryBuilder withBannerType(int bannerType) {
      return appendParam("bt", String.valueOf(bannerType));
    }

    public QueryBuilder withTag(String tag) {
      return tag != null ? appendParam("tag", tag) : this;
    }

    public QueryBuilder withMediation(boolean mediation) {
      return appendParam("mb", mediation ? "1" : "0");
    }

    public QueryBuilder withId(int id) {
      return appendParam("id", String.valueOf(id));
    }

    @Override
    public String toString() {
      return buf.toString();
    }
  }
}
