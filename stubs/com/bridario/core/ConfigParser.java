// Stand-in for the VPN engine's .ovpn parser: reads the remote, the http-proxy or socks-proxy line
// and the inline <http-proxy-user-pass> block; other options are kept in the text only.
package com.bridario.core;

import app.profile.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final StringBuilder config = new StringBuilder();
    private final List<String> lines = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            config.append(line).append('\n');
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";"))
                lines.add(line);
        }
    }

    /** The first remote line wins; a port left out is 1194. */
    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        profile.config = config.toString();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i).split("\\s+");
            if (words[0].equals("remote") && words.length > 1 && profile.remoteHost == null) {
                profile.remoteHost = words[1];
                profile.remotePort = words.length > 2 ? Integer.parseInt(words[2]) : 1194;
            } else if (words[0].endsWith("-proxy") && words.length > 2) {
                profile.proxyType = words[0].startsWith("socks") ? "socks" : "http";
                profile.proxyHost = words[1];
                profile.proxyPort = Integer.parseInt(words[2]);
            } else if (words[0].equals("<http-proxy-user-pass>") && i + 2 < lines.size()) {
                profile.proxyUser = lines.get(i + 1);
                profile.proxyPassword = lines.get(i + 2);
            }
        }
        return profile;
    }
}
