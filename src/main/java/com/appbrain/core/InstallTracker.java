package com.appbrain.core;

import android.text.TextUtils;

import app.support.MainThread;
import app.support.PackageHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of clicks, then checks if they were installs.
 */
class InstallTracker {
  // Map of key to tracking record, indicating which clicked ads we are
  // tracking in case they are an install.
  private final Map entries = new PrefStore.PrefMap("InstallTrackingMap",
                                                    proto.TrackingRecord.getDefaultInstance());

  // Cache to avoid reading the same package install time multiple times.
  private static final class CachedLookup {
    private final String key;
    private boolean loaded = false;
    private Long cachedValue;
    private CachedLookup(String key) {
      this.key = key;
    }
    private Long loadValue() {
      // The loaded flag separates "not read yet" from "read and null", so an absent install time
      // is also queried only once.
      if (!loaded) {
        cachedValue = PackageHelper.getFirstInstallTime(key);
        loaded = true;
      }
      return cachedValue;
    }
  }

  /**
   * Records a click on an ad.
   */
  final void onClick(String key, String source, String value) {
    proto.TrackingRecord tr = (proto.TrackingRecord) entries.get(key);
    // Status 1 (install reported) and status 2 (uninstall reported) are final, so a new click must
    // not reset them to 0.
    if (tr != null && (tr.getStatus() == 1 || tr.getStatus() == 2)) {
      // ignore ad installs/uninstalls
      return;
    }
    if (tr != null && tr.getStatus() == 0) {
      // Log that we canceled a previous click
      long currentTime = System.currentTimeMillis();
      long firstClickTime = tr.getClickTime();
      long delta = currentTime - firstClickTime;
      if (delta < 0) {
        delta = 0;
      } else {
        // When the clock has not gone backwards, the time reported is the first click time rather
        // than now. For example, a click at 1,000,000 ms and a re-click at 1,090,000 ms log
        // "time=1000&delta=90". If the clock went backwards, delta is clamped to 0 and the current
        // time is kept.
        currentTime = firstClickTime;
      }
      String timeDeltaMessage = formatTimes(currentTime, delta);
      Analytics.getInstance().logEvent(key,
                           proto.TrackingEventType
                             .CANCELED_CLICK,
                           tr.getSource(),
                           timeDeltaMessage,
                           false);
    }
    Analytics.getInstance().logEvent(key, proto.TrackingEventType.CLICK, source, value, false);
    // Replaces any earlier status-0 record, restarting the click time for the backoff schedule.
    entries.put(key, proto.TrackingRecord.newBuilder()
                            .setClickTime(System.currentTimeMillis())
                            .setStatus(0)
                            .setSource(source)
                            .setValue(value)
                            .build());
  }

  /**
   * Checks if any installs have happened. Returns the time in milliseconds till
   * the next time this method should be called.
   */
  final long processEntries() {
    entries.size();
    long timeTillCall = Long.MAX_VALUE;
    long currentTime = System.currentTimeMillis();
    // Use copy of set, since we modify the underlying collection in the loop
    Set entrySet = new HashSet(entries.entrySet());
    for (Object aEntrySet : entrySet) {
      Map.Entry entry = (Map.Entry) aEntrySet;
      String key = (String) entry.getKey();
      proto.TrackingRecord tr = (proto.TrackingRecord) entry.getValue();
      long timeSinceClick = currentTime - tr.getClickTime();
      if (timeSinceClick < 0) {
        // fix time that is in future
        tr = (proto.TrackingRecord) ((proto.TrackingRecord.Builder) tr.toBuilder())
                                            .setClickTime(currentTime).build();
        timeSinceClick = 0;
        // Persist the corrected time so later passes measure from now instead of from the future
        // time.
        entries.put(key, tr);
      }
      int status = tr.getStatus();

      // Lookup install record of current key only once per iteration
      CachedLookup cachedLookup = new CachedLookup(key);
      // if installed and we haven't sent install message
      if (status == 0
          && cachedLookup.loadValue() != null) {
        String timeDeltaMessage = formatTimes(tr.getClickTime(), timeSinceClick);
        proto.TrackingEvent.TrackingEventBuilder eventBuilder = Analytics
            .createEvent(key,
                    proto.TrackingEventType.INSTALL,
                    tr.getSource(),
                    timeDeltaMessage);
        // Returns the cached non-null value checked above, without a second package lookup.
        eventBuilder.setFirstInstallTime(cachedLookup.loadValue());
        Analytics.getInstance().sendEvent(eventBuilder);

        // record that we have already sent install message
        tr = (proto.TrackingRecord) ((proto.TrackingRecord.Builder) tr.toBuilder())
                                            .setStatus(1)
                                            .build();
        // Store status 1 before any launch, so later passes never send INSTALL again for this key.
        entries.put(key, tr);

        FeatureFlags.refresh();
        // The app is only launched when the value saved at click time carries as=1.
        // TextUtils.equals returns false when the parameter is absent.
        String autoStart = CarrierInfo.getParameter(tr.getValue(), "as");
        if (TextUtils.equals(autoStart, "1")) {
          // With the defaults, asmd=900 gives 900,000 ms and asmind=60 gives 60,000 ms.
          long maxDelayMillis = FeatureFlags.getInt("asmd", 900) * 1000L;
          long minDelayMillis = FeatureFlags.getInt("asmind", 60) * 1000L;

          // If the install was found within the configured time after the
          // click, launch the app once the minimum delay has passed.
          if (timeSinceClick < maxDelayMillis) {
            // If the minimum delay has already passed, launch now; otherwise wait for the
            // remainder. For example, with an install found 20,000 ms after the click and asmind
            // at 60, the launch waits 40,000 ms.
            if (minDelayMillis - timeSinceClick <= 0) {
              PackageHelper.launchApp(key);
            } else {
              // Once the delay elapses, RemoveKeyTask launches the app for this key.
              MainThread
                      .runDelayed(new RemoveKeyTask(key),
                              minDelayMillis - timeSinceClick);
            }
          }
        }
      } else if (status == 1
          && cachedLookup.loadValue() == null) {
        // install was reported, but the app is gone now
        String timeDeltaMessage = formatTimes(tr.getClickTime(), timeSinceClick);
        Analytics.getInstance().logEvent(key,
                             proto.TrackingEventType.UNINSTALL,
                             tr.getSource(),
                             timeDeltaMessage,
                             false);
        // record that we have sent the uninstall message
        tr = (proto.TrackingRecord) ((proto.TrackingRecord.Builder) tr.toBuilder())
                                            .setStatus(2)
                                            .build();
        entries.put(key, tr);
      }

      long nextTimeTill;
      // Polling backs off with the age of the click: every 30 s up to 5 min, every 2 min up to 15
      // min, every 5 min up to 1 h, and every 30 min up to 26 h. Records with status 2 are still
      // polled until the final check.
      if (timeSinceClick < 5 * 60 * 1000) {
        nextTimeTill = 30 * 1000;
      } else if (timeSinceClick < 15 * 60 * 1000) {
        nextTimeTill = 2 * 60 * 1000;
      } else if (timeSinceClick < 60 * 60 * 1000) {
        nextTimeTill = 5 * 60 * 1000;
      } else if (timeSinceClick < 26 * 60 * 60 * 1000) {
        nextTimeTill = 30 * 60 * 1000;
      } else {
        // Do final check of installed app.
        String timeDeltaMessage = formatTimes(tr.getClickTime(), timeSinceClick);
        Analytics.getInstance().logEvent(key,
                             proto.TrackingEventType.FINAL_CHECK,
                             tr.getSource(),
                             timeDeltaMessage,
                             cachedLookup.loadValue() != null);
        // Removing the key means a later click for it starts a fresh status-0 record.
        entries.remove(key);
        // entry was removed, waking is not necessary
        nextTimeTill = Long.MAX_VALUE;
      }
      // Wake for the soonest need across all entries.
      timeTillCall = Math.min(timeTillCall, nextTimeTill);
    }
    if (timeTillCall != Long.MAX_VALUE) {
      Long.toString(timeTillCall);
    }
    // Returns -1 when nothing needs waking, whether the map was empty or every entry was removed.
    return timeTillCall == Long.MAX_VALUE ? -1 : timeTillCall;
  }

  /**
   * Both values are truncated to whole seconds. For example, (1,234,567, 65,999) gives
   * "time=1234&delta=65". Install-check callers pass the click time as the first argument.
   */
  private static String formatTimes(long currentTime, long delta) {
    long currentInSeconds = currentTime / 1000;
    long deltaInSeconds = delta / 1000;
    return "time=" + currentInSeconds + "&delta=" + deltaInSeconds;
  }
}
