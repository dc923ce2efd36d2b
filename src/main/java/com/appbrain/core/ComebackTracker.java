package com.appbrain.core;

import android.app.Activity;
import android.os.Bundle;

import app.support.AppContext;
import app.support.ExperimentPrefs;
import app.support.SerialTaskRunner;
import model.AdEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks user comeback times (i.e. timestamps of when the last activity in the
 * app is paused) and allows displaying ads after the user has come back to the
 * app from a long time away from the app.
 */
final class ComebackTracker {
  private final SerialTaskRunner handler = new SerialTaskRunner();
  /**
   * The activity set and the timestamp pref are only touched inside tasks posted to handler.
   */
  private final Set activities = new HashSet();

  private static void clearTimestamp() {
    // Delete timestamp from prefs.
    RemoteConfig config = RemoteConfig.RemoteConfigHolder.INSTANCE;
    ExperimentPrefs prefs = AppContext.getInstance().getPrefs();
    if (prefs.getLong("usrcmbtr_timestamp", 0) != 0) {
      AppContext.commitEdit(prefs.edit().remove("usrcmbtr_timestamp"));
    }
  }

  final void onResume(final Activity activity) {
    // Evaluated on the calling thread before posting, while the activity is being resumed.
    final boolean skipEvent = ScreenFactory.shouldSkipEvent(activity);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Check timestamp and maybe show interstitial.
        RemoteConfig config = RemoteConfig.RemoteConfigHolder.INSTANCE;
        ExperimentPrefs prefs = AppContext.getInstance().getPrefs();
        long timestamp = prefs.getLong("usrcmbtr_timestamp", 0);
        // A stored value of 0 means no timestamp. The difference is then 0, which never passes the
        // filter's 5000 ms minimum.
        final long difference =
            timestamp == 0 ? 0 : (System.currentTimeMillis() - timestamp);
        activities.add(activity);
        // Cleared on every resume so that one absence triggers at most one comeback check.
        clearTimestamp();
        if (!skipEvent) {
          InterstitialEventManager.getInstance().showIfEligible(activity, AdEvent.Type.USER_COMEBACK,
              new InterstitialEventManager.EventFilter() {
                @Override
                public boolean accept(AdEvent event) {
                  long requiredDifference = event.getTiming().getMillis();
                  // An event qualifies only if the user was away at least its timing and never
                  // less than 5 seconds. For example, a timing of 2000 ms still needs 5000 ms
                  // away.
                  return difference >= Math.max(requiredDifference, 5000);
                }
              });
        }
      }
    });
  }

  final void onCreate(Activity activity, final Bundle savedState) {
    // Clear timestamps when activity isn't restored.
    handler.post(new Runnable() {
      @Override
      public void run() {
        // A null savedState means a fresh start rather than a restore, so any leftover timestamp
        // is dropped.
        if (savedState == null) {
          clearTimestamp();
        }
      }
    });
  }

  final void onPause(final Activity activity) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        activities.remove(activity);
        // Written only when the last tracked activity pauses. An existing timestamp is kept, so
        // the earliest leave time wins.
        if (activities.isEmpty()) {
          RemoteConfig config = RemoteConfig.RemoteConfigHolder.INSTANCE;
          // Save a timestamp into prefs.
          ExperimentPrefs prefs = AppContext.getInstance().getPrefs();
          if (prefs.getLong("usrcmbtr_timestamp", 0) == 0) {
            AppContext.commitEdit(prefs.edit().putLong("usrcmbtr_timestamp", System.currentTimeMillis()));
          }
        }
      }
    });
  }
}
