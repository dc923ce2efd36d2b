/*
 * Loads the install referrer once per process. A background task first reads a referrer stored in
 * preferences. If none is stored and fewer than five connection attempts have been made across
 * launches, it asks the install referrer service and stores the answer. The result goes into the
 * volatile referrer field, and every path ends by counting down the latch. This lets awaitReferrer
 * block for a bounded time and then return whatever was found, which is null if nothing arrived.
 */
package com.appbrain.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.ads.ReferrerReceiver;
import app.support.AppContext;
import app.support.DebugLog;
import app.support.ExperimentPrefs;
import model.DependencyType;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Fetches and caches the install referrer result. */
public final class InstallReferrerFetcher {
  private static InstallReferrerFetcher instance;
  /**
   * Counts connection attempts so far, persisted so that the limit of five holds across process
   * restarts.
   */
  private int attempts;
  /**
   * Volatile because it is written on the background or service callback thread and read by
   * threads calling awaitReferrer.
   */
  volatile InstallReferrerDetails referrer;
  /**
   * Counted down when a stored referrer exists, when attempts are used up, when the setup
   * callback finishes, or when the connection fails to start or is lost.
   */
  final CountDownLatch latch = new CountDownLatch(1);

  private InstallReferrerFetcher(final Context context) {
    AppContext.getInstance().runInBackground(new Runnable() {
      @Override
      public void run() {
        ExperimentPrefs prefs = AppContext.getInstance().getPrefs();
        attempts = prefs.getInt("install_referrer_attempts", 0);
        String installReferrer = prefs.getString("install_referrer", null);
        if (installReferrer != null) {
          referrer = new InstallReferrerDetails(installReferrer,
              prefs.getInt("referrer_click_timestamp", 0), prefs.getInt("install_begin_timestamp", 0));
        }
        // The counter is raised and committed before connecting, so an attempt that crashes or
        // never answers still counts. After the fifth attempt the service is no longer contacted
        // and the latch is released at once.
        if (referrer == null && attempts < 5) {
          attempts++;
          AppContext.commitEdit(AppContext.getInstance().getPrefs().edit().putInt("install_referrer_attempts", attempts));
          try {
            long startTime = SystemClock.elapsedRealtime();
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
              public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                  case InstallReferrerClient.InstallReferrerResponse.OK:
                    try {
                      ReferrerDetails response = client.getInstallReferrer();
                      String installReferrer = response.b();
                      // A null referrer string is stored as "". The key then exists, so later
                      // launches take the preference path instead of reconnecting.
                      referrer = new InstallReferrerDetails(installReferrer != null ? installReferrer : "",
                              (int) response.c(),
                              (int) response.a());
                      AppContext.commitEdit(AppContext.getInstance().getPrefs().edit()
                              .putString("install_referrer", referrer.installReferrer)
                              .putInt("install_begin_timestamp", referrer.installBeginTimestamp)
                              .putInt("referrer_click_timestamp", referrer.referrerClickTimestamp));
                      ReferrerReceiver.storeReferrer(context, referrer.installReferrer, null);
                    } catch (Exception e) {
                      DebugLog.logException("handle_referrer_resp", e);
                    }
                    break;
                  case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                    DebugLog.log("developer error");
                    break;
                }
                // Any response code other than OK leaves referrer unchanged. The connection is
                // closed and waiters are released in every case.
                client.endConnection();
                latch.countDown();
              }

              public void onInstallReferrerServiceDisconnected() {
                latch.countDown();
              }
            });
            EventLogger.getInstance().logEvent(EventLogger.dependencyEvent(DependencyType.REFERRER_DEP_PRESENT));
          } catch (Throwable t) {
            // A missing referrer library shows up as NoClassDefFoundError or
            // ClassNotFoundException and is logged as an absent dependency. Other failures are
            // logged as exceptions, and waiters are released either way.
            if (t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) {
              EventLogger.getInstance().logEvent(EventLogger.dependencyEvent(
                  DependencyType.REFERRER_DEP_NOT_PRESENT));
              Log.println(Log.ERROR, "AppBrain", "Couldn't find referrer API dependency. Please " +
                  "check https://bit.ly/2LjzK2N for the correct AppBrain SDK setup.");
            } else {
              DebugLog.logException("conn installref", t);
            }
            latch.countDown();
          }
        } else {
          latch.countDown();
        }
      }
    });
  }

  static synchronized InstallReferrerFetcher getInstance(Context context) {
    if (instance == null) {
      // Keeps the application context rather than the caller's, so the singleton does not hold on
      // to an activity.
      instance = new InstallReferrerFetcher(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Waits at most the given timeout. On timeout or interruption it returns the current value,
   * which is still null while the fetch runs.
   */
  final InstallReferrerDetails awaitReferrer(int timeout, TimeUnit unit) {
    try {
      latch.await(timeout, unit);
    } catch (InterruptedException e) {
      // ignore
    }
    return referrer;
  }

  public static final class InstallReferrerDetails {
    public final String installReferrer;
    public final int referrerClickTimestamp;
    public final int installBeginTimestamp;

    public InstallReferrerDetails(String installReferrer, long referrerClickTimestamp,
                                  long installBeginTimestamp) {
      this.installReferrer = installReferrer;
      // Timestamps are narrowed to int to match how they are stored with putInt and read back with
      // getInt.
      this.referrerClickTimestamp = (int) referrerClickTimestamp;
      this.installBeginTimestamp = (int) installBeginTimestamp;
    }

    @Override
    public String toString() {
      return "InstallReferrerDetails{" +
          "installReferrer='" + installReferrer + '\'' +
          ", referrerClickTimestamp=" + referrerClickTimestamp +
          ", installBeginTimestamp=" + installBeginTimestamp +
          '}';
    }
  }
}
