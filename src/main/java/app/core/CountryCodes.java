package app.core;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Country names for two-letter country codes, in the default locale or a given one.
 */
public class CountryCodes {
    private static CountryCodes instance;
    private final List<String> codes = Arrays.asList(Locale.getISOCountries());

    public static CountryCodes getInstance() {
        if (instance == null)
            instance = new CountryCodes();
        return instance;
    }

    public String getCountryName(String countryCode) {
        return getCountryNameFor(countryCode, Locale.getDefault());
    }

    /**
     * An unknown code, such as "un", is returned in upper case.
     */
    public String getCountryNameFor(String countryCode, Locale locale) {
        return new Locale("", countryCode.toUpperCase(Locale.US)).getDisplayCountry(locale);
    }

    public boolean isValidCountry(String countryCode) {
        return countryCode != null && codes.contains(countryCode.toUpperCase(Locale.US));
    }
}
