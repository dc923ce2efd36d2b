/*
 * Collects app and device facts into one shared instance when init() runs: package name, manifest
 * meta-data, installer, Android ID, language, SIM details, memory and GL ES version. Each value is
 * read once in the constructor, and failures become empty strings, zeros, -1 or null. Most getters
 * return the stored values; getInstalledSince instead goes through a supplier that reads, and on
 * first use writes, a preference. get() must only be called after init(), and several constructor
 * steps depend on earlier ones, so their order matters.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Random;

public final class AppProperties {
	/**
	 * Device identifiers built by the supplier in the constructor: the int seed, plus its 4-byte
	 * form and the 8-byte hash, each encoded as URL-safe Base64 with no padding or line breaks.
	 */
	private static final class DeviceIds {
		final int scmid;
		final String scmidEncoded;
		final String newScmidEncoded;

		DeviceIds(int scmid, String scmidEncoded, String newScmidEncoded) {
			this.scmid = scmid;
			this.scmidEncoded = scmidEncoded;
			this.newScmidEncoded = newScmidEncoded;
		}
	}

	/**
	 * Set only by init(). Being volatile, a thread calling get() sees the fully built object once
	 * init() has stored it.
	 */
	private static volatile AppProperties instance;

	private final int libraryVersion;

	private volatile String packageName;
	private final ValueSupplier deviceIdsProvider;
	private final ValueSupplier installedSinceProvider;
	private final Bundle manifestMetaData;
	private final boolean instantApp;
	private final String appId;
	private final String installer;
	private final int playStoreVersion;
	private final String androidId;
	private final String language;

	private final String flavor;
	/**
	 * Stays -1 unless readManifestMetaData succeeds, which fills it in as a side effect.
	 */
	private int targetSdkVersion = -1;
	private final int memoryMb;
	private final int glEsVersion;
	private final SimInfo simInfo;


	/**
	 * Replaces any earlier instance, rereading every value from the current context.
	 */
	static void init() {
		instance = new AppProperties();
	}

	private static final class SimInfo {
		final String networkCountry;
		final String simCountry;
		final String simOperator;

		SimInfo(String networkCountry, String simCountry, String simOperator) {
			this.networkCountry = networkCountry;
			this.simCountry = simCountry;
			this.simOperator = simOperator;
		}
	}

	/**
	 * Throws until init() has run; nothing here creates the instance lazily.
	 */
	public static AppProperties get() {
		if (instance == null) {
			throw new IllegalStateException("AppProperties.get() called before init()");
		}
		return instance;
	}

	/**
	 * Reads the pref as a long and narrows it to int. A missing key or any exception gives 0,
	 * which the suppliers below treat as not yet set.
	 */
	private static int readIntPref(String key) {
		ExperimentPrefs prefs = AppEnvironment.instance().getPrefs();
		int value;
		try {
			value = (int) prefs.getLong(key, 0);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	private static long readLongPref(String key) {
		ExperimentPrefs prefs = AppEnvironment.instance().getPrefs();
		long value;
		try {
			value = prefs.getLong(key, 0);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Needs packageName set first. On any failure it logs, returns null and leaves
	 * targetSdkVersion at -1, so the manifest getters then return their defaults.
	 */
	private Bundle readManifestMetaData() {
		try {
			ApplicationInfo ai = PackageHelper.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			targetSdkVersion = ai.targetSdkVersion;
			return ai.metaData;
		} catch (Exception e) {
			DebugLog.error("initManifestData", e);
			return null;
		}
	}

	/**
	 * Returns the manifest meta-data value associated with a certain key or
	 * null if no such key exists.
	 */
	public final String getManifestString(String key) {
		if (manifestMetaData == null) {
			return null;
		}
		return manifestMetaData.getString(key);
	}

	/**
	 * Returns true for Boolean true, Integer 1, the string "1", or any string Boolean.parseBoolean
	 * accepts, such as "TRUE". Missing keys and other types give false.
	 */
	public final boolean getManifestBoolean(String key) {
		if (manifestMetaData == null) {
			return false;
		}
		Object o = manifestMetaData.get(key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Integer) {
			return (Integer) o == 1;
		}
		if (o instanceof String) {
			if ("1".equals(o)) {
				return true;
			}
			return Boolean.parseBoolean((String) o);
		}
		return false;
	}

	/**
	 * A missing key or another type gives null. A String is parsed, so a non-numeric value such as
	 * "abc" throws NumberFormatException to the caller.
	 */
	public final Integer getManifestInt(String key) {
		if (manifestMetaData == null) {
			return null;
		}
		Object o = manifestMetaData.get(key);
		if (o instanceof Integer) {
			return (Integer) o;
		}
		if (o instanceof String) {
			return Integer.parseInt((String) o);
		}
		return null;
	}

	public final String getPackageName() {
		return packageName;
	}

	/**
	 * Goes through the installed-since supplier, whose first call stores the current time in
	 * seconds if the pref is still 0.
	 */
	public final int getInstalledSince() {
		return (Integer) installedSinceProvider.get();
	}

	/**
	 * Returns 0 when the key is absent. A String goes through Color.parseColor, so "#FF0000"
	 * yields 0xFFFF0000; an unparsable string throws IllegalArgumentException.
	 */
	public final int getManifestColor(String key) {
		if (manifestMetaData == null) {
			return 0;
		}
		Object o = manifestMetaData.get(key);
		if (o instanceof Integer) {
			return (Integer) o;
		}
		if (o instanceof String) {
			return Color.parseColor((String) o);
		}
		return 0;
	}

	/**
	 * Returns an empty string when the package manager reports no installer or throws.
	 */
	private String findInstallerPackage() {
		try {
			String installerPackage = PackageHelper.getPackageManager().getInstallerPackageName(packageName);
			if (installerPackage != null) {
				return installerPackage;
			}
		} catch (Exception ex) {
		}
		return "";
	}

	public final String getInstaller() {
		return installer;
	}

	public final int getPlayStoreVersion() {
		return playStoreVersion;
	}

	public final int getTargetSdkVersion() {
		return targetSdkVersion;
	}

	public final String getAndroidId() {
		return androidId;
	}

	public final String getLanguage() {
		return language;
	}

	public final String getSimNetworkCountry() {
		return simInfo.networkCountry;
	}

	public final String getSimCountry() {
		return simInfo.simCountry;
	}

	public final String getSimOperator() {
		return simInfo.simOperator;
	}

	public final int getMemoryMb() {
		return memoryMb;
	}

	public final int getGlEsVersion() {
		return glEsVersion;
	}

	public final boolean isInstalledFromPlayStore() {
		return "com.android.vending".equals(installer);
	}

	/**
	 * Any value the telephony calls return as null becomes "". An exception keeps the values read
	 * so far and leaves "" for the rest.
	 */
	private static SimInfo readSimInfo() {
		String networkCountry = "";
		String simCountry = "";
		String simOperator = "";
		try {
			TelephonyManager tm = (TelephonyManager) AppContext.get().getSystemService(
					Context.TELEPHONY_SERVICE);

			networkCountry = tm.getNetworkCountryIso();
			if (networkCountry == null) {
				networkCountry = "";
			}
			simCountry = tm.getSimCountryIso();
			if (simCountry == null) {
				simCountry = "";
			}
			simOperator = tm.getSimOperator();
			if (simOperator == null) {
				simOperator = "";
			}
		} catch (Exception e) {
		}
		return new SimInfo(networkCountry, simCountry, simOperator);
	}


	private AppProperties() {
		libraryVersion = 190;
		Context ctx = AppContext.get();

		// Must be set first, because readManifestMetaData and findInstallerPackage both look this
		// name up.
		packageName = ctx.getPackageName();

		manifestMetaData = readManifestMetaData();
		instantApp = PlatformCompat.getInstance().isInstantApp(ctx);

		// Drop a known package prefix, if any
		String baseName = packageName;
		// appId drops a known prefix and tags instant apps. For example, a name "a.b" with no
		// known prefix becomes "a.b_instant" when running as an instant app.
		String stripped = PlayStoreUtil.stripKnownPrefix(baseName);
		if (stripped != null) {
			baseName = stripped;
		}
		appId = instantApp ? baseName + "_instant" : baseName;

		language = ctx.getResources().getConfiguration().locale.getLanguage();

		String id = Settings.Secure.getString(AppContext.get().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		}

		androidId = id;

		installer = findInstallerPackage();

		// Must follow the manifestMetaData assignment; before it, getManifestString would see null
		// and return null.
		flavor = getManifestString("flavor");

		simInfo = readSimInfo();
		// For this app's own package the result is its version code, or -1 if the lookup fails.
		playStoreVersion = PlayStoreUtil.getPlayStoreVersionCode(packageName);

		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		memoryMb = readMemoryMb(am);
		// Set to 0 when the activity service is unavailable.
		glEsVersion = am == null ? 0 : am.getDeviceConfigurationInfo().reqGlEsVersion;

		// The supplier reuses the stored ids when either pref is non-zero. Otherwise it derives
		// them from ANDROID_ID, or from a random string when that ID is null or one of the two
		// listed values, and then stores both prefs.
		this.deviceIdsProvider = new CachedValue(new ValueSupplier() {
			@Override
			public Object get() {
				int scmid = readIntPref("scmid");
				long newScmId = readLongPref("newscmid");
				if (scmid == 0 && newScmId == 0) {
					String androidId = Settings.Secure.getString(
							AppContext.get().getContentResolver(),
							Settings.Secure.ANDROID_ID);
					if (androidId == null
							|| androidId.equals("9774d56d682e549c")
							|| androidId.equals("67ef2b122f51423f")) {
						androidId = "";
					}
					if (androidId.length() == 0) {
						// No usable ANDROID_ID: build a random one
						Random random = new Random();
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < 16; i++) {
							int letter = random.nextInt(16) + 'a';
							sb.append(letter);
						}
						androidId = sb.toString();
					}
					// scmid is the String hash of the id, and newscmid is a hash from Hashing.
					// Both are written so that later calls take the reuse path.
					scmid = androidId.hashCode();

					newScmId = Hashing.hashString(androidId);
					SharedPreferences.Editor ed = AppEnvironment.instance().getPrefs().edit();
					ed.putInt("scmid", scmid);
					ed.putLong("newscmid", newScmId);
					AppEnvironment.applyEditor(ed);
				}
				// scmid is split big-endian into 4 bytes, which encode to 6 Base64 characters
				// without padding.
				String scmidEncoded = Base64.encodeToString(new byte[]{(byte) ((scmid >> 24) & 0xff),
						(byte) ((scmid >> 16) & 0xff), (byte) ((scmid >> 8) & 0xff), (byte) (scmid & 0xff)},
						Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				// newScmId is split little-endian, lowest byte first, into 8 bytes, which encode
				// to 11 characters.
				byte[] bytes = new byte[8];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) ((newScmId >> (i * 8)) & 0xff);
				}
				String newScmidEncoded = Base64.encodeToString(bytes,
						Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

				return new DeviceIds(scmid, scmidEncoded, newScmidEncoded);
			}
		});
		// Stores the current time in whole seconds on first use (for example, 12,345,678 ms
		// becomes 12,345) and returns the stored value on later calls.
		this.installedSinceProvider = new CachedValue(new ValueSupplier() {
			@Override
			public Object get() {
				int installedSince = readIntPref("installed-since");
				if (installedSince == 0) {
					int now = (int) (System.currentTimeMillis() / 1000L);
					SharedPreferences.Editor ed = AppEnvironment.instance().getPrefs().edit()
							.putInt("installed-since", now);
					AppEnvironment.applyEditor(ed);
					installedSince = now;
				}
				return installedSince;
			}
		});

		// Load the installed-since value ahead of its first use.
		AppEnvironment.instance().post(new Runnable() {
			@Override
			public void run() {
				installedSinceProvider.get();
			}
		});
	}

	/**
	 * Total device memory in MiB; for example, 4,294,967,296 bytes becomes 4096. A missing service
	 * or any Throwable gives 0.
	 */
	private static int readMemoryMb(ActivityManager am) {
		if (am != null) {
			try {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				return (int) (mi.totalMem / 1024 / 1024);
			} catch (Throwable e) {
			}
		}
		return 0;
	}

}
