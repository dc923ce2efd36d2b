/*
 * Holds one server's identity, location, load figures and ping, plus a list of candidate addresses
 * walked in order. The full constructor sets currentAddress to the first address. nextAddress
 * advances it, and isAddressListExhausted reports when none remain. ServerSort compares servers by
 * getMaxLoad, ping and location.
 */
package app.core;

import java.util.Iterator;
import java.util.List;

public class ServerInfo {
    private Double bandwidthLoad;
    private Integer clientCount;
    private Double cpuLoad;
    String currentAddress;
    private String description;
    private final String hostname;
    private String ipAddress;
    private final ServerLocation location;
    private Double memoryLoad;
    /**
     * Starts at -1 until setPing is called; PING_SORT treats negative values specially.
     */
    private Integer ping = -1;
    private String port;
    private String serverName;
    private List<String> addresses;
    private Iterator<String> addressIterator;

    public ServerInfo(String hostname, ServerLocation location) {
        this.hostname = hostname;
        this.location = location;
        this.serverName = "";
        this.ipAddress = "";
        this.port = "";
        this.description = "";
    }

    public ServerInfo(String hostname, ServerLocation location, Double cpuLoad, Double bandwidthLoad, Double memoryLoad, List<String> addresses, Integer clientCount) {
        this(hostname, location);
        this.cpuLoad = cpuLoad;
        this.memoryLoad = memoryLoad;
        this.bandwidthLoad = bandwidthLoad;
        this.addresses = addresses;
        this.clientCount = clientCount;
        // The addresses list must be non-empty, because next() on an empty iterator throws
        // NoSuchElementException. The iterator keeps its place for nextAddress.
        this.currentAddress = (this.addressIterator = this.addresses.iterator()).next();
    }

    /**
     * Returns serverName; the ServerLocation comes from getLocation.
     */
    public String getServerName() {
        return this.serverName;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getDescription() {
        return this.description;
    }

    public Double getCpuLoad() {
        return this.cpuLoad;
    }

    public Double getMemoryLoad() {
        return this.memoryLoad;
    }

    public String getHostname() {
        return this.hostname;
    }

    public String getCurrentAddress() {
        return this.currentAddress;
    }

    public String getPort() {
        return this.port;
    }

    public ServerLocation getLocation() {
        return this.location;
    }

    public Integer getPing() {
        return this.ping;
    }

    public String getClientCountText() {
        // A count of 0 yields an empty string, so zero is not shown; only the seven-argument
        // constructor sets clientCount.
        return this.clientCount.intValue() != 0 ? this.clientCount.toString() : "";
    }

    public Double getBandwidthLoad() {
        return this.bandwidthLoad;
    }

    public boolean isAddressListExhausted() {
        Iterator<String> it = this.addressIterator;
        // Also true for servers built with the two-argument constructor, which have no iterator.
        return it == null || !it.hasNext();
    }

    /**
     * Returns null once exhausted and leaves currentAddress on the last address; with [a, b] the
     * constructor sets a, then nextAddress gives b, then null.
     */
    public String nextAddress() {
        if (this.addressIterator.hasNext()) {
            this.currentAddress = this.addressIterator.next();
            return this.currentAddress;
        }
        return null;
    }

    public Double getMaxLoad() {
        // Largest of the three loads, all of which must be non-null; for example cpu 40.0, memory
        // 72.5 and bandwidth 15.0 give 72.5.
        return Double.valueOf(Math.max(Math.max(getCpuLoad().doubleValue(), getMemoryLoad().doubleValue()), getBandwidthLoad().doubleValue()));
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPing(Integer ping) {
        this.ping = ping;
    }
}
