/*
 * Tests the ServerSort comparators on ServerInfo: by load, by ping, by location label, by country,
 * and a chain that puts full servers last before ordering by ping. Each server is built with
 * hostname label plus flag, and sorted() returns those hostnames in order, so each case is one
 * list comparison. The default locale is set for the run and put back after each test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ServerSortTest {
    /**
     * Captured at construction so restoreLocale can put back whatever default a test changes.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static ServerInfo server(String country, String label, String flag, double load, int ping) {
        ServerLocation location = new ServerLocation(country, label);
        location.setFlagUrl(flag);
        // The hostname is the label plus the flag, which is what sorted() returns to tell the
        // servers apart.
        ServerInfo server = new ServerInfo(label + flag, location, load, 10.0, 10.0, Collections.singletonList("10.0.0.1"), 1);
        server.setPing(ping);
        return server;
    }

    /**
     * Sorts a copy of the servers and returns their hostnames in sorted order.
     */
    private static List<String> sorted(Comparator<ServerInfo> order, ServerInfo... servers) {
        List<ServerInfo> list = new ArrayList<>(Arrays.asList(servers));
        Collections.sort(list, order);
        List<String> names = new ArrayList<>();
        for (ServerInfo s : list) names.add(s.getHostname());
        return names;
    }

    @Test
    public void sortsByLoadPingLocationAndCountry() {
        // Fixed so the test runs under the same default locale on every machine.
        Locale.setDefault(Locale.US);
        ServerInfo berlin = server("de", "Berlin", "a", 50, 120);
        // Ping -1 marks an unmeasured server; PING_SORT puts it after the measured 30 and 120.
        ServerInfo amsterdam = server("nl", "Amsterdam", "a", 20, -1);
        ServerInfo full = server("de", "Aachen", "a", 95, 30);

        // Loads 20, 50 and 95 give Amsterdam, Berlin, Aachen.
        assertEquals(Arrays.asList("Amsterdama", "Berlina", "Aachena"), sorted(ServerSort.SERVER_LOAD_SORT, berlin, full, amsterdam));
        assertEquals(Arrays.asList("Aachena", "Berlina", "Amsterdama"), sorted(ServerSort.PING_SORT, amsterdam, berlin, full));
        // Full servers last, the rest by ping with the unmeasured one after the measured.
        assertEquals(Arrays.asList("Berlina", "Amsterdama", "Aachena"),
                sorted(ServerSort.chain(ServerSort.FULL_SERVERS_LAST_SORT, ServerSort.PING_SORT), full, amsterdam, berlin));
        // Labels alone give Aachen, Amsterdam, Berlin.
        assertEquals(Arrays.asList("Aachena", "Amsterdama", "Berlina"), sorted(ServerSort.LOCATION_SORT, berlin, amsterdam, full));
        // Country "de" comes before "nl", and within "de" Aachen comes before Berlin.
        assertEquals(Arrays.asList("Aachena", "Berlina", "Amsterdama"), sorted(ServerSort.COUNTRY_SORT, amsterdam, berlin, full));
    }

    @Test
    public void countrySortComparesEqualNamesByValue() {
        // Separate String objects with equal values: the comparator must match them by value, so
        // the flags flag_a and flag_b decide.
        ServerInfo first = server("de", new String("Berlin"), "flag_a", 10, -1);
        ServerInfo second = server(new String("de"), new String("Berlin"), "flag_b", 10, -1);
        // Same country and label, built from different String objects: the flag decides.
        assertTrue(ServerSort.COUNTRY_SORT.compare(first, second) < 0);
        assertTrue(ServerSort.COUNTRY_SORT.compare(second, first) > 0);
    }
}
