/*
 * Static helpers for device and app state: running a command and capturing its output, tracking
 * the carrier and country code in the "stats" preferences, and reading the app's version code. The
 * version code and country code are also kept in static fields, so callers without a Context get
 * the last value read.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class SysInfo {
    private static int cachedVersionCode = 0;
    private static String countryCode = "un";


    /**
     * Reads the command's standard output in 4096-char chunks until end of stream and returns it
     * whole; standard error is not read. An IOException gives an empty string.
     */
    public static String execCommand(String[] command) {
        String line;
        line = "";

        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));


            int read;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            line = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // also closes the process's streams when a read failed
            if (proc != null) proc.destroy();
        }
        return line;
    }

    /**
     * Returns true only when a carrier was stored before and differs from currentCarrier, and then
     * stores the new one. For example, with A stored and B current it returns true and stores B,
     * and a later call with B returns false.
     */
    public static boolean checkCarrierChange(Context context, String currentCarrier){
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);

        String storedCarrier = prefs.getString("carrier", "");
        boolean carrierChanged = false;

        if (!storedCarrier.isEmpty()) {
            if (!storedCarrier.equals(currentCarrier)) {
                carrierChanged = true;
                Log.d("SysInfo", "checkCarrierChange: CARRIER CHANGE WARNING! '" +
                        storedCarrier + "' --> '" + currentCarrier + "'");

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("carrier", currentCarrier);
                edit.apply();
            }
        } else {
            // the first carrier seen is stored, so later starts can compare against it
            prefs.edit().putString("carrier", currentCarrier).apply();
        }

        return carrierChanged;
    }

    /**
     * Returns 0 when the package lookup fails. With a null context it returns the value from the
     * last call that had a context, or 0 if there was none.
     */
    public static int getVersionCode(Context context) {
        if (context == null) return cachedVersionCode;

        PackageManager manager = context.getPackageManager();
        int versionCode = 0;

        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        cachedVersionCode = versionCode;
        return versionCode;
    }

    /**
     * Saves a timestamp alongside the code. A non-zero timestamp is what makes getUserCountryCode
     * prefer the stored code over the carrier's country.
     */
    public static void storeCountryCode(Context context, String code) {
        Date now = new Date();
        SharedPreferences.Editor editor = context.getSharedPreferences("stats", Context.MODE_PRIVATE).edit();

        editor.putString("user_country_code", code);
        editor.putLong("user_country_code_timestamp", now.getTime());
        editor.apply();
        countryCode = code;
    }

    /**
     * While storeCountryCode has never run (timestamp 0), the carrier's current country is used.
     * After that, the stored code wins, falling back to "un" if it is missing. Either way the
     * result also updates the static cache.
     */
    public static String getUserCountryCode(Context context) {
        if (context == null) {
            return getCachedCountryCode();
        }

        if (getCountryCodeTimestamp(context) == 0) {
            Log.d("SysInfo", "userCountryCode: country code not stored, using carrier");
            countryCode = CarrierInfo.getInstance().getCurrentCountry();
        } else {
            countryCode = context.getSharedPreferences("stats", Context.MODE_PRIVATE).getString("user_country_code", "un");
        }

        return countryCode;
    }

    public static String getCachedCountryCode() {
        return countryCode;
    }

    private static long getCountryCodeTimestamp(Context context) {
        return context.getSharedPreferences("stats", Context.MODE_PRIVATE).getLong("user_country_code_timestamp", 0);
    }
}
