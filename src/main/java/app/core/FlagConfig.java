package app.core;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Remote config values per country. A value is looked up as key_<cc> first; a flag then as key
 * holding a comma list of country codes that have it on; then key_un, the value for all others.
 */
public class FlagConfig {
    private static FlagConfig instance;

    public static FlagConfig getInstance() {
        if (instance == null)
            instance = new FlagConfig();
        return instance;
    }

    private String value(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key).trim();
    }

    public String getString(String key, String countryCode) {
        String value = value(key + "_" + countryCode);
        return value.isEmpty() ? value(key + "_un") : value;
    }

    public boolean getFlag(String key, boolean defaultValue, String countryCode) {
        String value = value(key + "_" + countryCode);
        if (!value.isEmpty())
            return Boolean.parseBoolean(value);
        for (String code : value(key).split(",")) {
            if (code.trim().equalsIgnoreCase(countryCode))
                return true;
        }
        value = value(key + "_un");
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean showAdsWhileConnected(String countryCode, boolean defaultValue) {
        return getFlag("show_ads_while_connected", defaultValue, countryCode);
    }
}
