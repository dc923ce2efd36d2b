package app.core;

import org.json.JSONObject;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

/**
 * A proxy to download through: type "http" or "socks", or "direct" for no proxy.
 */
public class ProxyServer {
    private final String type;
    private final String host;
    private final String port;
    private final String username;
    private final String password;

    public ProxyServer(String type, String host, String port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public static ProxyServer direct() {
        return new ProxyServer("direct", "", "", "", "");
    }

    /**
     * Reads "type://user:password@host:port", for example "http://bob:secret@10.0.0.1:8080";
     * the credentials are optional. Returns null for anything else.
     */
    public static ProxyServer parse(String str) {
        try {
            URI uri = new URI(str.trim());
            String type = uri.getScheme();
            if (type == null || uri.getHost() == null || uri.getPort() < 0)
                return null;
            String user = "";
            String pass = "";
            String info = uri.getUserInfo();
            if (info != null) {
                int colon = info.indexOf(':');
                user = colon < 0 ? info : info.substring(0, colon);
                pass = colon < 0 ? "" : info.substring(colon + 1);
            }
            return new ProxyServer(type.toLowerCase(), uri.getHost(), String.valueOf(uri.getPort()), user, pass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads {"type", "host", "port", "username", "password"}; type defaults to http. Returns null
     * without host or port.
     */
    public static ProxyServer fromJson(JSONObject json) {
        String host = json.optString("host");
        String port = json.optString("port");
        if (host.isEmpty() || port.isEmpty())
            return null;
        return new ProxyServer(json.optString("type", "http").toLowerCase(), host, port,
                json.optString("username"), json.optString("password"));
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Proxy toProxy() {
        if (type.equals("direct"))
            return Proxy.NO_PROXY;
        Proxy.Type proxyType = type.startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        return new Proxy(proxyType, InetSocketAddress.createUnresolved(host, Integer.parseInt(port)));
    }

    /**
     * Answers this proxy's credentials to proxy challenges; null when it has none.
     */
    public Authenticator authenticator(URL url) {
        if (username.isEmpty())
            return null;
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY)
                    return null;
                return new PasswordAuthentication(username, password.toCharArray());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProxyServer))
            return false;
        ProxyServer p = (ProxyServer) o;
        return type.equals(p.type) && host.equals(p.host) && port.equals(p.port)
                && username.equals(p.username) && password.equals(p.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, host, port, username, password);
    }
}
