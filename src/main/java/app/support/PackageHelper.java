/*
 * Wraps PackageManager lookups: the Play Store activity for market links, the installed package
 * list, per-package info, and launching another app. Two results are cached against
 * SystemClock.elapsedRealtime: the market activity for a period each caller chooses, and the
 * package list for a minute. Failures become null, empty lists or silent no-ops, and unexpected
 * errors go to errorListener when one is set.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class PackageHelper {
	public interface ErrorListener {
		void onError(Throwable t);
	}

	/**
	 * Optional; while it is null, errors are only printed or dropped.
	 */
	public static ErrorListener errorListener;

	private static final class MarketActivityCache {
		private long cachedAt;
		private String activityName;
	}

	private static AtomicReference<MarketActivityCache> marketCache = new AtomicReference<>();

	/**
	 * Reuses the cached name while it is younger than periodMs; a zero or negative periodMs always
	 * re-queries. For example, cached at 10,000 ms, now 50,000 and period 60,000: 10,000 >
	 * -10,000, so the cached name is returned. The result is null when no Play Store activity
	 * handles the link.
	 */
	public static String getMarketActivity(long periodMs) {
		MarketActivityCache cache = marketCache.get();
		if (cache != null && periodMs > 0 && cache.cachedAt > SystemClock.elapsedRealtime() - periodMs) {
			return cache.activityName;
		}
		final MarketActivityCache newCache = new MarketActivityCache();
		newCache.cachedAt = SystemClock.elapsedRealtime();
		// Find the Play Store activity that handles market links.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.google.android.gm"));
		List<ResolveInfo> activities = AppContext.get().getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		String marketActivityName = null;
		for (ResolveInfo ri : activities) {
			String packageName = ri.activityInfo != null ? ri.activityInfo.packageName : null;
			if ("com.android.vending".equals(packageName)) {
				marketActivityName = ri.activityInfo.name;
				break;
			}
		}
		newCache.activityName = marketActivityName;
		// Concurrent callers may both run the query. Each cache object is filled in before it is
		// set, so readers never see a half-built entry, and the last write wins.
		marketCache.set(newCache);
		return newCache.activityName;
	}

	private static List installedPackages;
	private static long installedPackagesTime;

	/**
	 * Returns the installed packages, or an empty list if they could not be read.
	 */
	public static List getInstalledPackages() {
		long now = SystemClock.elapsedRealtime();
		synchronized (PackageHelper.class) {
			// Refresh at most once every 60 seconds
			if (installedPackages == null || installedPackagesTime < now - DateUtils.MINUTE_IN_MILLIS) {
				try {
					installedPackages = AppContext.get().getPackageManager().getInstalledPackages(0);
					installedPackagesTime = now;
				} catch (Throwable t) {
					t.printStackTrace();
					if (errorListener != null) {
						errorListener.onError(t);
					}
				}
			}
		}
		return installedPackages == null ? Collections.emptyList() : installedPackages;
	}

	/**
	 * Returns if the application is installed.
	 */
	public static boolean isInstalled(String packageName) {
		// Also returns false when the lookup fails for any reason other than a missing package.
		return getPackageInfo(packageName) != null;
	}

	/**
	 * Returns the package manager.
	 */
	public static PackageManager getPackageManager() {
		return AppContext.get().getPackageManager();
	}

	public static Long getFirstInstallTime(String packageName) {
		PackageInfo pi = getPackageInfo(packageName);
		return pi == null ? null : pi.firstInstallTime;
	}

	public static void launchApp(String packageName) {
		Context ctx = AppContext.getStartContext(null);
		Intent intent = null;
		try {
			intent = AppContext.get().getPackageManager().getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
		}
		if (intent != null) {
			try {
				// Lets startActivity work from a context that may not be an Activity. A missing
				// launch intent or a failed start is ignored.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A missing package returns null quietly. Any other failure is reported to errorListener
	 * before null is returned.
	 */
	private static PackageInfo getPackageInfo(String packageName) {
		try {
			PackageManager pm = AppContext.get().getPackageManager();
			return pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed
			return null;
		} catch (Throwable e) {
			if (errorListener != null) {
				errorListener.onError(e);
			}
			return null;
		}
	}

	private PackageHelper() {
	}
}
