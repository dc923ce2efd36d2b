package app.core;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile network's country and carrier as read at start-up. The country is "un" when unknown.
 */
public class CarrierInfo {
    private static CarrierInfo instance;
    private String currentCountry = "un";
    private String carrierName = "";

    public enum SettingKey {
        ID,
        NAME
    }

    public static CarrierInfo getInstance() {
        if (instance == null)
            instance = new CarrierInfo();
        return instance;
    }

    /**
     * ID is the lower-case ISO country of the network (else of the SIM), NAME the operator's name;
     * both are empty when there is no telephony.
     */
    public String get(SettingKey key, Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return "";
        if (key == SettingKey.NAME)
            return tm.getNetworkOperatorName();
        String country = tm.getNetworkCountryIso();
        if (country == null || country.isEmpty())
            country = tm.getSimCountryIso();
        return country == null ? "" : country.toLowerCase();
    }

    public void setCurrentCountry(String country) {
        currentCountry = (country == null || country.isEmpty()) ? "un" : country;
    }

    public String getCurrentCountry() {
        return currentCountry;
    }

    public void setCarrierName(String name) {
        carrierName = name;
    }

    public String getCarrierName() {
        return carrierName;
    }
}
