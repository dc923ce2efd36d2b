// Stand-in for the VPN service's main servers: a small HTTP server on 127.0.0.1 serving the
// server list with the proxy list ("/"), one .ovpn config per server ("/<hostname>.ovpn") and the
// remote-config values ("/config") from the plain files in stubs/standin/data/ (another folder
// with the system property mainserver.data). In the files ${host}, ${port} and ${base} stand for
// this server's address, so each config's remote is this server's own TCP port. Query parameters
// of /config (key=value&...) override single values, e.g. /config?first_connect_type_tm=ssl.
// The proxy list names this server too: it answers plain HTTP proxy requests for its own files
// (downloads through a proxy), but tunnels nothing (no CONNECT), so the VPN's proxy mode and the
// SSL mode need a real proxy and TLS server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainServer {
    private static HttpServer server;

    /**
     * Starts serving on the given port, 0 for a free one; getPort tells which.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MainServer::serve);
        server.start();
    }

    public static synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.isEmpty() || path.equals("/") ? "servers.json"
                : path.equals("/config") ? "config.json" : path.substring(1);
        File file = new File(System.getProperty("mainserver.data", "stubs/standin/data"), name);
        byte[] body = new byte[0];
        int status = 404;
        if (!name.contains("/") && file.isFile()) {
            String base = "http://127.0.0.1:" + getPort();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("${host}", "127.0.0.1").replace("${port}", String.valueOf(getPort()))
                    .replace("${base}", base);
            String query = exchange.getRequestURI().getQuery();
            if (name.equals("config.json") && query != null) {
                try {
                    JSONObject config = new JSONObject(text);
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) config.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    text = config.toString();
                } catch (Exception e) {
                    throw new IOException("bad config override " + query, e);
                }
            }
            body = text.getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
