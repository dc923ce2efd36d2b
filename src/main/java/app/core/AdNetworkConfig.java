package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ad networks for a country in priority order, from the remote config string adconfig2 (for
 * example "admob,audience_network_primary"). An empty or unreadable string gives the default order.
 */
public class AdNetworkConfig {

    public enum AdNetwork {
        ADMOB,
        AUDIENCE_NETWORK_PRIMARY,
        AUDIENCE_NETWORK_SECONDARY
    }

    private static final AdNetwork[] DEFAULT_ORDER = {
            AdNetwork.AUDIENCE_NETWORK_PRIMARY,
            AdNetwork.AUDIENCE_NETWORK_SECONDARY,
            AdNetwork.ADMOB
    };

    private final AdNetwork[] networks;

    public AdNetworkConfig(String countryCode) {
        networks = parse(StringResources.getInstance().getAdNetworkConfigString(countryCode));
    }

    // Unknown and repeated names are skipped.
    private static AdNetwork[] parse(String config) {
        List<AdNetwork> list = new ArrayList<>();
        for (String name : config.split(",")) {
            for (AdNetwork n : AdNetwork.values()) {
                if (n.name().equalsIgnoreCase(name.trim()) && !list.contains(n))
                    list.add(n);
            }
        }
        return list.isEmpty() ? DEFAULT_ORDER.clone() : list.toArray(new AdNetwork[0]);
    }

    public AdNetwork[] getNetworks() {
        return networks;
    }

    public int indexOf(AdNetwork network) {
        return Arrays.asList(networks).indexOf(network);
    }

    @Override
    public String toString() {
        return Arrays.toString(networks);
    }
}
