package app.core;

import java.util.Collections;
import java.util.List;

/**
 * The mobile network the device uses, as the feedback report lists it.
 */
public class NetworkConfig {
    private static NetworkConfig instance;

    public static NetworkConfig getInstance() {
        if (instance == null)
            instance = new NetworkConfig();
        return instance;
    }

    // The carrier names recorded at start-up.
    public List<String> getCarrierNames() {
        return Collections.singletonList(CarrierInfo.getInstance().getCarrierName());
    }
}
