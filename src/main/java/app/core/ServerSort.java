/*
 * Comparators over ServerInfo, one per ordering. chain combines them so that later orderings only
 * break ties left by earlier ones. For example, chain(FULL_SERVERS_LAST_SORT, PING_SORT) keeps
 * servers at 90 or more load after the rest and orders each group by ping.
 */
package app.core;

import java.util.Comparator;

public enum ServerSort implements Comparator<ServerInfo> {
    PING_SORT {
        @Override
        public int compare(ServerInfo o1, ServerInfo o2) {
            // A positive ping precedes a negative one in either argument order, while other pairs,
            // including zero, use plain Integer order. For example, 30 vs -1 gives -1, -1 vs 30
            // gives 1, and 0 vs -1 gives 1.
            if (o2.getPing().intValue() < 0 && o1.getPing().intValue() > 0) {
                return -1;
            }
            if (o1.getPing().intValue() >= 0 || o2.getPing().intValue() <= 0) {
                return o1.getPing().compareTo(o2.getPing());
            }
            return 1;
        }
    },
    LOCATION_SORT {
        @Override
        public int compare(ServerInfo o1, ServerInfo o2) {
            // When the location text is equal, the flag URL breaks the tie so the order stays
            // fixed.
            if (o1.getLocation().toString().equals(o2.getLocation().toString())) {
                return o1.getLocation().getFlagUrl().compareTo(o2.getLocation().getFlagUrl());
            }
            return o1.getLocation().toString().compareTo(o2.getLocation().toString());
        }
    },
    COUNTRY_SORT {
        @Override
        public int compare(ServerInfo o1, ServerInfo o2) {
            // Orders by country name from the location key, then by label, then by flag URL.
            String country1 = CountryCodes.getInstance().getCountryName(o1.getLocation().getKey());
            String country2 = CountryCodes.getInstance().getCountryName(o2.getLocation().getKey());
            if (country1.equals(country2)) {
                if (o1.getLocation().getLabel().equals(o2.getLocation().getLabel())) {
                    return o1.getLocation().getFlagUrl().compareTo(o2.getLocation().getFlagUrl());
                }
                return o1.getLocation().getLabel().compareTo(o2.getLocation().getLabel());
            }
            return country1.compareTo(country2);
        }
    },
    SERVER_LOAD_SORT {
        @Override
        public int compare(ServerInfo o1, ServerInfo o2) {
            return o1.getMaxLoad().compareTo(o2.getMaxLoad());
        }
    },
    FULL_SERVERS_LAST_SORT {
        @Override
        public int compare(ServerInfo o1, ServerInfo o2) {
            o1.getMaxLoad();
            o2.getMaxLoad();

            // Only the 90.0 threshold matters: a result comes only when one server is at or above
            // it and the other is below. For example, 95 vs 40 gives 1, and 92 vs 99 gives 0.
            if (o2.getMaxLoad() >= 90.0d && o1.getMaxLoad() < 90.0d) {
                return -1;
            }
            if (o1.getMaxLoad() >= 90.0d && o2.getMaxLoad() < 90.0d) {
                return 1;
            }
            return 0;
        }
    };

    public static Comparator<ServerInfo> chain(final ServerSort... sorts) {
        return new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo o1, ServerInfo o2) {
                // Sorts are tried in the given order; with no sorts, every pair compares equal.
                for (ServerSort sort : sorts) {
                    int result = sort.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }
}
