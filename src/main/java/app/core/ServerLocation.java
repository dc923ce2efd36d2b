/*
 * Holds a server location key and label and builds its display name. The country name is looked up
 * from the key, and the label is added only for a non-empty label under an English default locale.
 */
package app.core;

import java.util.Locale;

public class ServerLocation {
    private String key;
    private String code;
    private String label;
    private String flagUrl;

    public ServerLocation(String key, String label) {

        this.key = key;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public void setFlagUrl(String url) {
        this.flagUrl = url;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String formatName(Boolean labelFirst) {
        String country = CountryCodes.getInstance().getCountryName(key);

        // Example with country "Canada" and label "Toronto": true gives "Canada, Toronto", false
        // gives "Toronto, Canada", and under a non-English locale both give "Canada".
        if (! label.isEmpty() && Locale.getDefault().getLanguage().equals("en")) {
            return
                (labelFirst) ?
                    country + ", " + label :
                    label + ", " + country;
        }

        return country;
    }

    @Override
    public String toString() {
        return formatName(false);
    }

}
