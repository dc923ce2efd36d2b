/*
 * Summarizes the installed apps into a PackageVector and caches it through ExpiringValue under
 * "pref_vector", with an hour as its period. loadAsync walks the installed packages on a
 * background task, starting from the cached vector, and passes the rebuilt vector to the callback.
 * loadValue and saveValue map the vector's fields to separate preference keys.
 */
package com.appbrain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import app.support.AgentInfo;
import app.support.BackgroundTask;
import app.support.Callback;
import app.support.DebugLog;
import app.support.ExpiringValue;
import app.support.ExperimentPrefs;
import app.support.Hashing;
import app.support.PackageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains a cache for a {@link PackageVector} together with logic for building one.
 */
public final class PackageVectorCache extends ExpiringValue {

  private static final PackageVectorCache INSTANCE = new PackageVectorCache();

  private PackageVectorCache() {
    super("pref_vector", DateUtils.HOUR_IN_MILLIS);
  }

  /**
   * The cached vector's timestamp seeds the oldest install time that the builder refines.
   */
  private static PackageVector buildVector(PackageVector cachedVector,
      List pkgInfos) {
    PackageVectorBuilder vectorBuilder =
        new PackageVectorBuilder(cachedVector.getTimestamp());
    int errors = 0;
    PackageManager packageManager = PackageHelper.getPackageManager();
    for (Iterator i = pkgInfos.iterator(); i.hasNext();) {
      PackageInfo pi = (PackageInfo) i.next();
      // Failures on at most two packages just skip them. With failures at the 2nd, 5th and 9th
      // package, the loop stops at the 9th.
      try {
        String installer = packageManager.getInstallerPackageName(pi.packageName);
        vectorBuilder.addPackage(pi, installer);
      } catch (Throwable t) {
        // Give up after three failures and keep the cached vector.
        if (++errors == 3) {
          DebugLog.logError("vectorfeed", t);
          return cachedVector;
        }
      }
    }
    vectorBuilder.finish();
    return new PackageVector(
        vectorBuilder.oldestInstall,
        vectorBuilder.appCount,
        vectorBuilder.recentAppCount,
        vectorBuilder.monthAppCount,
        vectorBuilder.flags);
  }

  public static PackageVectorCache getInstance() {
    return INSTANCE;
  }

  @Override
  protected Object loadValue(ExperimentPrefs prefs) {
    long oldestInstall = prefs.getLong("pref_ola", 0);
    // Missing counts read as -1 and a missing timestamp as 0. Flags come back with zero, one or
    // two entries, and "pref_f2" is read only when "pref_f" is present.
    int appCount = prefs.getInt("pref_ac", -1);
    int recentAppCount = prefs.getInt("pref_ac7", -1);
    int monthAppCount = prefs.getInt("pref_ac30", -1);
    int[] flags = null;
    int flag0 = prefs.getInt("pref_f", -1);
    if (flag0 >= 0) {
      int flag1 = prefs.getInt("pref_f2", -1);
      if (flag1 >= 0) {
        flags = new int[] {flag0, flag1};
      } else {
        flags = new int[] {flag0};
      }
    } else {
      flags = new int[] {};
    }
    return new PackageVector(
        oldestInstall, appCount, recentAppCount, monthAppCount, flags);
  }

  @Override
  protected void saveValue(SharedPreferences.Editor editor, Object value) {
    PackageVector vector = (PackageVector) value;
    editor.putLong("pref_ola", vector.getTimestamp());
    editor.putInt("pref_ac", vector.getAppCount());
    editor.putInt("pref_ac7", vector.getRecentAppCount());
    editor.putInt("pref_ac30", vector.getMonthAppCount());
    // Writes only as many flag keys as the array has entries, which mirrors how loadValue rebuilds
    // it.
    if (vector.getFlags().length > 0) {
      editor.putInt("pref_f", vector.getFlags()[0]);
    }
    if (vector.getFlags().length > 1) {
      editor.putInt("pref_f2", vector.getFlags()[1]);
    }
  }

  @Override
  protected void loadAsync(final Callback callback) {
    final PackageVector vector = (PackageVector) get();
    BackgroundTask.executeRunnable(new Runnable() {
      @Override
      public void run() {
        List installedPackages = app.support.PackageHelper.getInstalledPackages();
        callback.onResult(buildVector(vector, installedPackages));
      }
    });
  }

  private static final class PackageVectorBuilder {
    /**
     * Only packages whose installer is one of these two count toward the app totals and the oldest
     * install time.
     */
    private static final Set KNOWN_STORE_PACKAGES =
        new HashSet(Arrays.asList(
            new String[] {"com.android.vending", "com.google.android.feedback"}));

    private final List packages = new ArrayList();

    private final long monthCutoff;
    private final long weekCutoff;
    long oldestInstall;

    private int appCount;
    private int recentAppCount;
    private int monthAppCount;
    private int[] flags = new int[2];

    PackageVectorBuilder(long oldestInstall) {
      this.oldestInstall = oldestInstall;
      // The long literal keeps the product from overflowing. 30 * 24 * 3600 is 2,592,000, and
      // times 1000L that is 2,592,000,000 ms, which is past int range. The week cutoff is
      // 604,800,000 ms.
      monthCutoff = System.currentTimeMillis() - 30 * 24 * 3600 * 1000L;
      weekCutoff = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
    }

    final void finish() {
      // flags[1] becomes a bit mask: 1 if the named preferences file has any entry, and 2 and 4 if
      // the two named files exist. A non-empty preferences file plus only the file checked for 4
      // gives 5.
      int appCode = 0;
      Context context = AgentInfo.getContext();
      Map sharedPrefs =
          context.getSharedPreferences(StringDecoder.decode(StringDecoder.encodedPartA), Context
              .MODE_PRIVATE).getAll();
      if (sharedPrefs.size() > 0) {
        appCode |= 1;
      }
      if (ScreenFactory.fileExists(StringDecoder.decode(StringDecoder.encodedPartB))) {
        appCode |= 2;
      }
      if (ScreenFactory.fileExists(StringDecoder.decode(StringDecoder.encodedPartC))) {
        appCode |= 4;
      }
      flags[1] = appCode;
    }

    final void addPackage(PackageInfo info, String installingPackage) {
      if (KNOWN_STORE_PACKAGES.contains(installingPackage)) {
        appCount++;
        // An app replaces oldestInstall if it was installed after the fixed cutoff, is non-system
        // and has application info, and either is earlier or the current value is still at or
        // before the cutoff. So a seed of 0 is replaced by the first such app.
        long installTime = info.firstInstallTime;
        packages.add(info);
        if (installTime > monthCutoff) {
          monthAppCount++;
        }
        if (installTime > weekCutoff) {
          recentAppCount++;
        }
        if (installTime > 1199145600000L
            && (installTime < oldestInstall || oldestInstall <= 1199145600000L)) {
          // Only non-system apps with known application info count.
          boolean isPreloaded =
              info.applicationInfo == null
                  || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
          if (!isPreloaded) {
            oldestInstall = installTime;
          }
        }
      }

      // Runs for every package whatever its installer. flags[0] counts packages whose name hash,
      // cut to int, is in KnownHashes.hashes.
      int packageId = (int) Hashing.hash(info.packageName);
      if (KnownHashes.hashes.contains(packageId)) {
        flags[0] += 1;
      }
    }
  }

  /**
   * Summary of the installed packages.
   */
  static final class PackageVector {
    private final long timestamp;
    private final int appCount;
    private final int recentAppCount;
    private final int monthAppCount;
    private final int[] flags;

    private PackageVector(long timestamp, int appCount, int recentAppCount,
        int monthAppCount, int[] flags) {
      this.timestamp = timestamp;
      this.appCount = appCount;
      this.recentAppCount = recentAppCount;
      this.monthAppCount = monthAppCount;
      this.flags = flags;
    }

    final long getTimestamp() {
      return timestamp;
    }

    final int getAppCount() {
      return appCount;
    }

    final int getRecentAppCount() {
      return recentAppCount;
    }

    final int getMonthAppCount() {
      return monthAppCount;
    }

    final int[] getFlags() {
      return flags;
    }
  }
}
