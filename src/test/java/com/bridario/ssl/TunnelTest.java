/*
 * Tests the SSL mode. A loopback TLS echo server, loaded from a PKCS12 test key, is the target,
 * and a LocalProxy sits in front of it. In the first test ProxyTunnel sends CONNECT through the
 * proxy, wraps the stream in TLS, and posts its local listening port as arg1 of a Handler message.
 * Bytes a client writes there come back through the echo. In the second test SSLProxyService
 * starts OpenVPNService with a TCP profile pointing at its tunnel port, and stops listening once
 * it is destroyed. The local waitFor idles the main looper so that handler messages are delivered.
 */
package com.bridario.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.profile.VpnProfile;

import com.bridario.LocalProxy;
import com.bridario.core.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** The SSL mode: the local tunnel through a proxy and TLS, and the service that starts the VPN on it. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls every 20 ms for up to 10 seconds and returns the first non-null value. The main looper
     * is idled each time so that messages posted to it run.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.get();
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    /** A TLS server with the test certificate that echoes what it gets. */
    private static SSLServerSocket tlsEchoServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TunnelTest.class.getResourceAsStream("/tunnel-test.p12")) {
            keys.load(in, "tunnelpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "tunnelpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers and the default random source. The server only needs its own key.
        tls.init(kmf.getKeyManagers(), null, null);
        // Binds any free port on loopback, with a backlog of 50.
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves one connection only: it echoes every byte until the client closes, then the
        // socket closes.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    @Test
    public void carriesBytesThroughTheProxyAndTlsToTheTarget() throws Exception {
        List<Integer> ports = new CopyOnWriteArrayList<>();
        // Each message's arg1 is collected. The tunnel reports its local port this way.
        Handler handler = new Handler(Looper.getMainLooper(), m -> ports.add(m.arg1));
        try (SSLServerSocket target = tlsEchoServer(); LocalProxy proxy = new LocalProxy("bob", "secret")) {
            // The arguments are the proxy host and port, the TLS target host and port, the proxy
            // credentials, the handler for the port message, the PEM certificate stream to trust,
            // and a final null.
            ProxyTunnel tunnel = new ProxyTunnel("127.0.0.1", proxy.port(), "127.0.0.1", target.getLocalPort(),
                    "bob", "secret", handler, getClass().getResourceAsStream("/tunnel-test.pem"), null);
            tunnel.start();
            // The first reported port is where the tunnel accepts local clients.
            int port = waitFor(() -> ports.isEmpty() ? null : ports.get(0));
            try (Socket client = new Socket("127.0.0.1", port)) {
                byte[] text = "bytes through the tunnel".getBytes(StandardCharsets.UTF_8);
                client.getOutputStream().write(text);
                // readNBytes blocks until all bytes have come back through the proxy and TLS.
                assertEquals("bytes through the tunnel", new String(client.getInputStream().readNBytes(text.length), StandardCharsets.UTF_8));
            }
            // The proxy's first request must be a CONNECT to the TLS target's port.
            assertTrue(proxy.requests.get(0).startsWith("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.1\r\n"));
            tunnel.stop();
        }
    }

    @Test
    public void sslServiceStartsTheVpnOnTheTunnelAndStopsItWhenDestroyed() throws Exception {
        int target;
        // The target port is closed, so nothing listens there. The test only checks that the
        // CONNECT reaches the proxy.
        try (ServerSocket free = new ServerSocket(0)) {
            target = free.getLocalPort();
        }
        // A proxy without credentials, since the start intent passes none.
        try (LocalProxy proxy = new LocalProxy(null, null)) {
            Intent start = new Intent(app, SSLProxyService.class)
                    .putExtra("config", "client\nproto udp\nremote 10.9.8.7 443\n")
                    .putExtra("proxy_host", "127.0.0.1").putExtra("proxy_port", proxy.port())
                    .putExtra("target_host", "127.0.0.1").putExtra("target_port", target);
            ServiceController<SSLProxyService> service = Robolectric.buildService(SSLProxyService.class, start).create().startCommand(0, 1);
            Intent vpn = waitFor(() -> shadowOf(app).getNextStartedService());
            assertEquals(OpenVPNService.class.getName(), vpn.getComponent().getClassName());
            VpnProfile profile = (VpnProfile) vpn.getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
            assertEquals("client\nproto tcp\nremote 127.0.0.1 " + profile.remotePort + "\n", profile.config);

            // A single connection makes the tunnel open its path through the proxy.
            new Socket("127.0.0.1", profile.remotePort).close();
            // The trailing space keeps a longer port that starts with the same digits from
            // matching.
            assertTrue(waitFor(() -> proxy.requests.isEmpty() ? null : proxy.requests.get(0)).startsWith("CONNECT 127.0.0.1:" + target + " "));
            service.destroy();
            // A socket closed while its thread waits in accept lets go of the port when that thread
            // wakes, a moment later.
            assertTrue("the tunnel still listens", waitFor(() -> {
                // A successful connection means the port still listens, so null keeps the poll
                // going.
                try {
                    new Socket("127.0.0.1", profile.remotePort).close();
                    return null;
                } catch (IOException refused) {
                    // A refused connection ends the wait with true.
                    return true;
                }
            }));
        }
    }
}
