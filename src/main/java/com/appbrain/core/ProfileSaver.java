/*
 * An immutable, serializable set of interstitial options, built from an AdConfig or copied from
 * another instance with new analytics text. InterstitialLoader reads the ad id from it and swaps
 * in a copy when it tags analytics. ShowInterstitialTask passes it on to the screen.
 */
package com.appbrain.core;

import android.util.Log;
import app.ads.AdConfig;
import app.ads.AdConfig.AdsMode;
import app.ads.AdConfig.DisplayType;
import app.ads.AdConfig.Theme;
import app.ads.AdId;
import app.support.DebugLog;

import java.io.Serializable;

/**
 * Keeps all the parameters of an interstitial.
 */
public final class ProfileSaver implements Serializable {
    private final String customAnalytics;
    private final AdsMode type;
    private final Theme theme;
    private final DisplayType screenType;
    private final AdId adId;

    public ProfileSaver() {
        this(null);
    }

    public ProfileSaver(AdConfig options) {
        // A null config is replaced by a default AdConfig, so the fields take that config's
        // defaults.
        if (options == null) {
            options = new AdConfig();
        }
        customAnalytics = options.getMediator();
        type = options.getAdId();
        theme = options.getAdsMode();
        screenType = options.getDisplayType();
        adId = options.getListener();
    }

    /**
     * Copies every field except customAnalytics, which is replaced by the given value, which may
     * be null.
     */
    public ProfileSaver(ProfileSaver source, String customAnalytics) {
        this.customAnalytics = customAnalytics;
        type = source.type;
        theme = source.theme;
        screenType = source.screenType;
        adId = source.adId;
    }

    /**
     * A non-interstitial id is logged and replaced by null; a null id or an interstitial id is
     * returned unchanged.
     */
    public static AdId validateAdId(AdId adId) {
        if (adId != null && !adId.isInterstitial()) {
            String message =
                    "Ad id '" + adId + "' is not an interstitial id. Using no ad id instead.";
            DebugLog.warn(message);
            Log.e("AppBrain", message);
            return null;
        }
        return adId;
    }

    public final AdsMode getType() {
        return type;
    }

    public final Theme getTheme() {
        return theme;
    }

    public final boolean isSmart() {
        // True only when both are SMART; either one alone gives false.
        return type == AdsMode.SMART && theme == Theme.SMART;
    }

    public final String getCustomAnalytics() {
        return this.customAnalytics;
    }

    public final DisplayType getScreenType() {
        return screenType;
    }

    public final AdId getAdId() {
        return this.adId;
    }
    /**
     * Unlike getAdId, this validates on each call and logs again for a bad id.
     */
    public final AdId getValidAdId() {
        return validateAdId(adId);
    }

    @Override
    public final String toString() {
        return "InterstitialOptions{"
                + "customAnalytics='" + customAnalytics + '\''
                + ", type=" + type
                + ", theme=" + theme
                + ", screenType=" + screenType
                + ", adId=" + adId
                + '}';
    }
}
