/*
 * Assembles one AdTargeting message from app properties, device build fields, battery and network
 * state, screen metrics, package scan results, stored settings, an advertising id or Android id,
 * an optional recent location and install referrer data. buildBlocking and buildNonBlocking both
 * delegate to buildRequest and differ only in how long it waits for the advertising id and the
 * install referrer. buildRequest calls checkNotMainThread first, so callers must run it on a
 * background thread. locationFailed belongs to one instance, while debugMode and the cached
 * firstInstallTime are static and shared by every instance.
 */
package com.appbrain.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import messages.AdTargeting;
import app.support.AgentInfo;
import app.support.AppProperties;
import app.support.ClientInfo;
import app.support.DebugLog;
import app.support.ExperimentManager;
import app.support.MainThread;
import app.support.PackageHelper;
import app.support.PlatformCompat;
import support.SessionIds;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Builds an AdTargeting object describing the app and the device.
 */
public class AdRequestBuilder2 {
    /**
     * Read by isDebugMode together with the test-mode flag; when either is on, requests carry the
     * debug mark and addLocation skips the location lookup.
     */
    private static volatile boolean debugMode;
    /**
     * Install time in milliseconds, null until getFirstInstallTime first runs; a failed lookup
     * caches 0, so it is not retried.
     */
    private static Long firstInstallTime;
    private boolean allowLocation;
    /**
     * Set to true in the constructor; when false, no advertising id is fetched and the request
     * falls back to the Android id.
     */
    private final boolean blockingAllowed;
    private boolean firstCall = true;
    /**
     * Once set, addLocation returns early on every later call of this instance. Volatile so a
     * write made while building on one thread is seen by builds on other threads.
     */
    private volatile boolean locationFailed = false;

    private AdRequestBuilder2() {
        blockingAllowed = true;
    }

    static AdRequestBuilder2 create() {
        AdRequestBuilder2 r = new AdRequestBuilder2();
        r.allowLocation = true;
        return r;
    }

    /**
     * shortWaits picks the short waits: 500 ms for the advertising id and 300 ms for the install
     * referrer, instead of 5 s and 5000 ms. If timestamps is not null, it gets one elapsedRealtime
     * entry per addTimestamp call, in call order. Adding or removing a call shifts every later
     * entry.
     */
    private AdTargeting buildRequest(boolean shortWaits,
            List<Long> timestamps) {
        // The advertising id and referrer fetches below can wait for seconds, so they must not run
        // on the main thread.
        MainThread.checkNotMainThread();
        addTimestamp(timestamps);

        AppProperties appProps = AppProperties.get();
        PackageVectorCache.PackageVector packageVector = PackageVectorCache.getInstance().get();
        ScreenInfo screenInfo = ScreenInfo.fromDisplayMetrics();
        addTimestamp(timestamps);

        AdTargeting.Builder r = AdTargeting.newBuilder();
        r.setElapsedRealtime(SystemClock.elapsedRealtime());
        // The same now feeds both the current-time field and the time zone offset, so both
        // describe one instant, even across a daylight-saving switch.
        long now = System.currentTimeMillis();
        r.setCurrentTimeMillis(now);
        addTimestamp(timestamps);

        SettingsStore.getInstance().getRequestExtras().addTo(r);
        addTimestamp(timestamps);

        addBatteryInfo(r);
        if (PlatformCompat.getInstance().isInstantApp(AgentInfo.getContext())) {
            // State flag bit 2 marks an instant app; bit 1 is set in addBatteryInfo for a charging
            // or full battery.
            r.setStateFlags(r.getStateFlags() | 2);
        }
        addTimestamp(timestamps);

        AdvertisingIdFetcher.AdvertisingId advertisingId = null;
        // A null id, meaning blocking is off or the fetch gave no result in time, selects the
        // Android id fallback below.
        if (blockingAllowed) {
            advertisingId = AdvertisingIdFetcher.getInstance().fetch(shortWaits ? 500 : 5, shortWaits ? TimeUnit.MILLISECONDS : TimeUnit.SECONDS);
            if (firstCall) {
                firstCall = false;
            }
        }
        addTimestamp(timestamps);
        // Only one identifier is sent from this branch: the advertising id with its
        // limit-ad-tracking mark, or else the Android id.
        if (advertisingId != null) {
            r.setAdvertisingId(advertisingId.getId());
            if (advertisingId.isLimitAdTrackingEnabled()) {
                r.setLimitAdTracking();
            }
        } else {
            r.setAndroidId(appProps.getAndroidId());
        }
        addTimestamp(timestamps);
        r.setPackageName(appProps.getPackageName());
        r.setVersionCode(String.valueOf(appProps.getVersionCode()));
        r.setVersionName(appProps.getVersionName());
        r.setAndroidPlatform();
        r.setSdkVersion(appProps.getSdkVersion());
        r.setOsVersion(Build.VERSION.RELEASE);
        r.setLanguage(appProps.getLanguage());
        r.setPackageVector(packageVector.getVector());
        r.setCountry(appProps.getCountry());
        r.setCarrier(appProps.getCarrier());
        r.setDevice(Build.DEVICE);
        r.setProduct(Build.PRODUCT);
        r.setManufacturer(Build.MANUFACTURER);
        r.setModel(Build.MODEL);
        addTimestamp(timestamps);
        r.setApiLevel(Build.VERSION.SDK_INT);
        r.setTimezoneOffset(TimeZone.getDefault().getOffset(now));
        addTimestamp(timestamps);

        FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
        // Removes any device id already in the builder, so the field ends up holding the current
        // FeatureFlags value or nothing.
        r.clearDeviceId();

        String deviceId = FeatureFlags.getDeviceId();
        if (deviceId != null) {
            r.setDeviceId(deviceId);
        }
        addTimestamp(timestamps);
        r.setFirstLaunchTime(FeatureFlags.getFirstLaunchTime());
        r.setLaunchCount(FeatureFlags.getLaunchCount());
        // Milliseconds to whole seconds by integer division: 1234567 ms gives 1234 s; a failed
        // lookup sends 0.
        r.setFirstInstallTimeSeconds(getFirstInstallTime() / 1000L);
        r.setPlayStoreVersion(ClientInfo.getVendingCache().get());
        addTimestamp(timestamps);

        r.setTargetSdkVersion(PlatformCompat.getInstance().getTargetSdkVersion());
        addTimestamp(timestamps);

        r.setDensityDpi(screenInfo.getDensityDpi());
        r.setNetworkType(getNetworkType());
        addTimestamp(timestamps);

        r.setSettingsVersion(FeatureFlags.getSettingsVersion());
        r.setSettingsTimestamp(FeatureFlags.getSettingsTimestamp());
        r.setSettingsHash(FeatureFlags.getSettingsHash());
        r.setDeviceType(appProps.getDeviceType());
        r.setScreenWidthDp(screenInfo.getWidthDp());
        r.setScreenHeightDp(screenInfo.getHeightDp());
        r.setCpuAbis(getCpuAbiFlags());

        r.setMarketPackage(appProps.getMarketPackage());
        r.setSignatureHash(appProps.getSignatureHash());
        String extra = FeatureFlags.getString("extra", null);
        if (!TextUtils.isEmpty(extra)) {
            r.setExtra(extra);
        }
        // A negative count from the package scan leaves the field unset instead of sending it.
        if (packageVector.getPackageCount() >= 0) {
            r.setPackageCount(packageVector.getPackageCount());
        }
        if (packageVector.getSystemPackageCount() >= 0) {
            r.setSystemPackageCount(packageVector.getSystemPackageCount());
        }
        if (packageVector.getPackageIndices().length > 0) {
            for (int index : packageVector.getPackageIndices()) {
                r.addPackageIndex(index);
            }
        }
        // Scan time is truncated to whole seconds, as with the install time above.
        r.setPackageScanTimeSeconds(packageVector.getScanTime() / 1000);

        if (SettingsStore.getInstance().isDevelopmentDevice()) {
            r.markDevelopmentDevice();
        }
        r.setAppFlags(appProps.getAppFlags());

        if (isDebugMode()) {
            r.setDebug();
        }
        addTimestamp(timestamps);

        // Runs after the debug check above and skips itself in debug mode, when location is
        // disallowed, or when the builder already has a location.
        addLocation(r);
        addTimestamp(timestamps);

        r.setSessionId(SessionIds.getSessionId());

        addTimestamp(timestamps);

        InstallReferrerFetcher installReferrerFetcher =
                InstallReferrerFetcher.getInstance(AgentInfo.getContext());
        // 300 ms when shortWaits is set, else 5 s. A null result, an empty referrer or zero times leave
        // those fields unset.
        int inTimeMs = shortWaits ? 300 : 5000;
        InstallReferrerFetcher.InstallReferrerDetails latestInstallReferrerDetails =
                installReferrerFetcher.fetch(inTimeMs, TimeUnit.MILLISECONDS);
        // A null result, an empty referrer or zero times leave those fields unset.
        if (latestInstallReferrerDetails != null) {
            if (!TextUtils.isEmpty(latestInstallReferrerDetails.referrer)) {
                r.setInstallReferrer(latestInstallReferrerDetails.referrer);
            }
            if (latestInstallReferrerDetails.clickTime != 0) {
                r.setReferrerClickTime(latestInstallReferrerDetails.clickTime);
            }
            if (latestInstallReferrerDetails.installBeginTime != 0) {
                r.setInstallBeginTime(latestInstallReferrerDetails.installBeginTime);
            }
        }
        addTimestamp(timestamps);
        r.setInstallerPackage(PlatformCompat.getInstance().getInstallerPackage(AgentInfo.getContext()));

        r.setExperiments(ExperimentManager.getExperiments());

        addTimestamp(timestamps);
        return r.build();
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing to updates; when none exists, no battery fields are set.
     */
    private static void addBatteryInfo(AdTargeting.Builder r) {
        IntentFilter ifilter =
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus =
                AgentInfo.getContext().registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            return;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts to a percentage with integer division: level 45 of scale 50 gives 90, level 2
        // of scale 3 gives 66.
        r.setBatteryLevel(level * 100 / scale);
        int plugged = 0;
        // Only a charging or full status sets state flag bit 1; discharging, not charging or
        // unknown leave it clear.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            plugged = 1;
        }
        if (plugged == 1) {
            r.setStateFlags(r.getStateFlags() | 1);
        }
    }

    /**
     * Folds the supported ABIs into a bit mask, e.g. {"arm64-v8a", "armeabi-v7a", "armeabi"} gives
     * 4 | 2 | 1 = 7. Unrecognized names are logged and add no bit.
     */
    private static int getCpuAbiFlags() {
        int result = 0;
        for (String abi : Build.SUPPORTED_ABIS) {
            // A switch on a null String throws NullPointerException, so null is mapped to the
            // empty case.
            if (abi == null) {
                abi = "";
            }
            switch (abi) {
                case "armeabi":
                    result |= 1;
                    break;
                case "armeabi-v7a":
                    result |= 2;
                    break;
                case "arm64-v8a":
                    result |= 4;
                    break;
                case "x86":
                    result |= 8;
                    break;
                case "x86_64":
                    result |= 16;
                    break;
                case "":
                case "unknown":
                    break;
                default:
                    DebugLog.warn("Unknown ABI: " + abi);
            }
        }
        return result;
    }

    private void addLocation(AdTargeting.Builder r) {
        if (r.hasLocation() ||
                !allowLocation
                || isDebugMode()) {
            return;
        }
        FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
        // A "useloc" value other than 1 turns location off; with no stored value the default 1
        // keeps it on.
        if (FeatureFlags.getInt("useloc", 1) != 1
                || locationFailed) {
            return;
        }
        Location location = null;
        // Counts the two provider lookups that threw; two errors mean neither provider answered,
        // and that marks the lookup as failed.
        int numErrors = 0;
        try {
            LocationManager locationManager =
                    (LocationManager) AgentInfo.getContext().getSystemService(
                            Context.LOCATION_SERVICE);
            if (locationManager == null) {
                numErrors++;
            } else {
                // Use most recent last known location
                try {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    numErrors++;
                }
                try {
                    Location nLoc = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Keeps the newer fix: a GPS fix at time 1000 and a network fix at 2000 yield
                    // the network fix; with no GPS fix the network result is used even if null.
                    if (location == null
                            || (nLoc != null && nLoc.getTime() > location
                            .getTime())) {
                        location = nLoc;
                    }
                } catch (Exception e) {
                    numErrors++;
                }
                // Failed if we couldn't get it from any of the locators
                locationFailed = numErrors == 2;
                if (location != null
                        && location.getTime() < System.currentTimeMillis()
                        - DateUtils.HOUR_IN_MILLIS) {
                    // Clear the location if it is more than one hour old
                    location = null;
                }
            }
        } catch (Throwable e) {
            // Any Throwable here, such as from getSystemService, also marks location as failed for
            // all later calls.
            locationFailed = true;
        }
        if (location != null) {
            // Coordinates are sent as floats; near 50 degrees that rounds them to steps of about
            // 4e-6 degrees.
            r.setLatitude((float) location.getLatitude());
            r.setLongitude((float) location.getLongitude());
        }
    }

    /**
     * Encodes the active network as (type + 1) * 1000 + subtype, e.g. TYPE_MOBILE (0) with LTE
     * subtype 13 gives 1013 and TYPE_WIFI (1) with subtype 0 gives 2000. Since type + 1 is at
     * least 1, encoded values are at least 1000 and stay apart from 1 (no active network) and 0
     * (exception).
     */
    @SuppressLint("MissingPermission")
    private static int getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AgentInfo.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            if (ni == null) {
                return 1; // UNKNOWN
            }
            return (ni.getType() + 1) * 1000 + ni.getSubtype();
        } catch (Exception e) {
            return 0; // ERROR
        }
    }

    /**
     * A null list turns timing off; every call then does nothing.
     */
    private static void addTimestamp(List<Long> timestamps) {
        if (timestamps != null) {
            timestamps.add(SystemClock.elapsedRealtime());
        }
    }

    private static boolean isDebugMode() {
        return (JobIdConfig.getInstance().isTestMode() || debugMode);
    }

    /**
     * Lazily reads the package's first install time once and caches it, including the 0 written on
     * a null package info or any Throwable.
     */
    private static long getFirstInstallTime() {
        if (firstInstallTime == null) {
            try {
                PackageInfo pi = PackageHelper.getPackageManager().getPackageInfo(
                        AgentInfo.getContext().getPackageName(), 0);
                firstInstallTime = pi == null ? 0 : pi.firstInstallTime;
            } catch (Throwable e) {
                e.printStackTrace();
                firstInstallTime = 0L;
            }
        }
        return firstInstallTime;
    }

    /**
     * Builds a request, waiting only briefly for the advertising id and the install referrer.
     */
    public final AdTargeting buildBlocking(List<Long> timestamps) {
        return buildRequest(true, timestamps);
    }

    /**
     * Builds a request, waiting longer for the advertising id and the install referrer.
     */
    public final AdTargeting buildNonBlocking(List<Long> timestamps) {
        // Builds the same fields as buildBlocking, but the longer waits make it more likely that
        // the advertising id and referrer arrive instead of being left out.
        return buildRequest(false, timestamps);
    }
}
