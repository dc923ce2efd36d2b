/*
 * Tests the VPN engine's state reports, its log file and the proxy rotation, under Robolectric,
 * where starting a service only records its Intent. Each test has recorded start intents turned
 * into built OpenVPNService instances, and those are tracked for teardown. A StateListener stores
 * every report as a "STATE message" string, and tests poll that list. setUp opens a loopback
 * server socket whose port the profiles name as their remote, and it resets the shared rotator.
 * tearDown unregisters listeners, stops rotators, destroys engines, stops MainServer and clears
 * its data directory property.
 */
package com.bridario.core;

import static com.bridario.TestHost.useConfig;
import static com.bridario.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.core.StringResources;
import app.core.SysInfo;
import app.profile.VpnProfile;

import com.bridario.LocalProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MainServer;

/** The engine's reports, its log file and proxy rotation from the downloaded proxy list. */
@RunWith(RobolectricTestRunner.class)
public class VpnEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because engine threads append reports while the test thread reads them
     * through waitFor.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final LogSystem.StateListener recorder = new LogSystem.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            // State and message are joined with one space, so tests can look up entries such as
            // "PINGCHECK SUCCESS" with contains and indexOf.
            states.add(state + " " + logmessage);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };
    /**
     * Engines and private rotators are collected here so that tearDown can destroy or stop them
     * even when a test fails partway.
     */
    private final List<ServiceController<OpenVPNService>> engines = new ArrayList<>();
    private final List<ProxyRotator> rotators = new ArrayList<>();
    private ServerSocket vpnServer;
    private String header;

    @Before
    public void setUp() throws Exception {
        StringResources.getInstance();
        SysInfo.storeCountryCode(app, "us");
        // Stops the shared singleton rotator before each test, before any engine of this test
        // reports.
        ProxyRotator.getInstance().stopRotation();
        // Port 0 takes any free port, with a backlog of 50, bound to loopback only. The socket
        // never accepts, but it gives the profile's remote a real local port.
        vpnServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The minimal client config that every test builds on. It ends in a newline so that
        // proxifyOvpnConfig can append lines after the remote line.
        header = "client\nproto udp\nremote 127.0.0.1 " + vpnServer.getLocalPort() + "\n";
        LogSystem.addStateListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        LogSystem.removeStateListener(recorder);
        for (ProxyRotator r : rotators) {
            r.stopRotation();
            LogSystem.removeStateListener(r);
        }
        // Engines are destroyed only after every rotator has been stopped and unregistered.
        for (ServiceController<OpenVPNService> e : engines) e.destroy();
        vpnServer.close();
        MainServer.stop();
        // Cleared so that a later test's MainServer does not read the temporary data directory
        // that the rotation test set.
        System.clearProperty("mainserver.data");
    }

    /** A rotator of its own, so that profiles other tests left queued in the shared one do not count. */
    private ProxyRotator newRotator() throws Exception {
        // Reflection reaches the non-public constructor. This gives each test a fresh instance
        // with an empty queue, not the singleton from getInstance.
        Constructor<ProxyRotator> c = ProxyRotator.class.getDeclaredConstructor();
        c.setAccessible(true);
        ProxyRotator rotator = c.newInstance();
        rotators.add(rotator);
        return rotator;
    }

    /**
     * Parses config text with ConfigParser and converts it to the VpnProfile that VpnStarter and
     * the engine expect.
     */
    private static VpnProfile profile(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    private static Intent nextStartedService(Application app) {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] next = {null};
        // getNextStartedService removes the intent it returns, so each call yields the next
        // recorded start and never the same one twice.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        return next[0];
    }

    /** The host's part: runs the engine for the next start the app asked for, handing it to the rotator first. */
    private void runNextEngine(ProxyRotator rotator) {
        // The engine is built from the recorded intent so it sees the profile extras. Only create
        // runs here, and startCommand runs below.
        ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class, nextStartedService(app)).create();
        engines.add(engine);
        // The rotator gets the service before startCommand, so the reports from this engine's
        // startup can lead to a restart.
        if (rotator != null) rotator.setVpnService(engine.get());
        engine.startCommand(0, 1);
    }

    @Test
    public void engineLogsToItsFileAndReportsThePingCheck() throws Exception {
        // The key ends in "_us", matching the country code stored in setUp, so the engine waits
        // for the ping check in this test.
        useConfig("wait_for_ping_result_us=true");
        FileLogger.getInstance().closeFile(); // the engine opens it anew in this test's files dir
        VpnStarter.start(app, profile(header));
        runNextEngine(null);
        waitFor(() -> states.contains("PINGCHECK SUCCESS"));
        // Checks report order: CONNECTED SUCCESS must have been recorded before PINGCHECK SUCCESS.
        assertTrue(states.indexOf("CONNECTED SUCCESS") < states.indexOf("PINGCHECK SUCCESS"));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/openvpn.log").toPath()), StandardCharsets.UTF_8);
        // Each log line is "yyyy-MM-dd HH:mm:ss STATE message" ending in CRLF. The (?s) flag lets
        // ".*" span the lines between and around the two entries.
        assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d CONNECTED SUCCESS\r\n.*PINGCHECK SUCCESS\r\n.*"));
    }

    @Test
    public void unreachableProxyRotatesToTheDownloadedProxies() throws Exception {
        try (LocalProxy proxy = new LocalProxy("bob", "secret")) {
            File data = Files.createTempDirectory("mainserver").toFile();
            // The proxy list holds a single http proxy, the local one with its credentials. The
            // port is written as a JSON string.
            Files.write(new File(data, "servers.json").toPath(), ("{\"proxies\": [{\"type\": \"http\", \"host\": \"127.0.0.1\", \"port\": \""
                    + proxy.port() + "\", \"username\": \"bob\", \"password\": \"secret\"}]}").getBytes(StandardCharsets.UTF_8));
            // Copied from a path relative to the working directory, so the test depends on running
            // from the project root.
            Files.copy(new File("stubs/standin/data/config.json").toPath(), new File(data, "config.json").toPath());
            // MainServer reads its data directory from this property, so servers.json above is
            // what the rotator downloads.
            System.setProperty("mainserver.data", data.getPath());
            useConfig("");
            int dead;
            // The port is bound and then closed at once, so connections to it are refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                dead = closed.getLocalPort();
            }
            ProxyRotator rotator = newRotator();
            rotator.setConfigHeader(header);
            rotator.setRotateProxies(true);
            // One queued dead profile plus the started one gives this trace: engine one fails,
            // engine two takes the queued profile and fails, and the queue is then empty. Engine
            // three uses the downloaded list and goes through the local proxy.
            rotator.addNextProfile(ProxyRotator.proxifyOvpnConfig(header, "127.0.0.1", "" + dead, "http", "", ""));
            // Type "http" with empty user and password, so the first engine tries a proxy that
            // refuses the connection.
            VpnStarter.start(app, profile(ProxyRotator.proxifyOvpnConfig(header, "127.0.0.1", "" + dead, "http", "", "")));

            // Each engine reports CONNECTRETRY; the rotator then restarts it with the next profile,
            // downloading the proxy list when its queue runs out.
            runNextEngine(rotator);
            runNextEngine(rotator);
            runNextEngine(rotator);
            waitFor(() -> states.contains("CONNECTED SUCCESS"));
            // The proxy's last request must tunnel to the loopback VPN server's port, which shows
            // that the final engine went through the downloaded proxy.
            assertEquals("CONNECT 127.0.0.1:" + vpnServer.getLocalPort() + " HTTP/1.1", proxy.requests.get(proxy.requests.size() - 1).split("\r\n")[0]);
            // The first request carries Basic authorization with the Base64 of "user:password"
            // from the proxy list.
            assertTrue(proxy.requests.get(0).contains("Proxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)) + "\r\n"));
        }
    }

    @Test
    public void proxifiedConfigNamesTheProxyAndUsesTcp() {
        // An empty type still gives an http-proxy line, the credentials go in an inline user-pass
        // block, and "proto udp" becomes "proto tcp".
        assertEquals("client\nproto tcp\nremote 10.0.0.1 1194\nhttp-proxy 10.0.0.2 8080\n<http-proxy-user-pass>\nbob\nsecret\n</http-proxy-user-pass>\n",
                ProxyRotator.proxifyOvpnConfig("client\nproto udp\nremote 10.0.0.1 1194\n", "10.0.0.2", "8080", "", "bob", "secret"));
        // With type "socks" the credentials are dropped and only a socks-proxy line is added. The
        // input has no proto line, and none is added.
        assertEquals("remote 10.0.0.1 1194\nsocks-proxy 10.0.0.3 1080\n",
                ProxyRotator.proxifyOvpnConfig("remote 10.0.0.1 1194\n", "10.0.0.3", "1080", "socks", "bob", "secret"));
    }

    @Test
    public void rotatesOnConnectRetryWithoutAuthFailureAndOnFailedPingWhenWaitingForIt() throws Exception {
        // A rotator reads the config when it is constructed, so setting the config between the two
        // constructions gives one rotator that waits for the ping result and one that does not.
        useConfig("");
        ProxyRotator notWaiting = newRotator();
        useConfig("wait_for_ping_result_us=true");
        ProxyRotator waiting = newRotator();
        ConnectionStatus connecting = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        ConnectionStatus connected = ConnectionStatus.LEVEL_CONNECTED;
        // Each row gives the rotator, state, message, connection level, and whether a restart is
        // expected. For example, a 407 proxy authentication failure does not rotate, and
        // CONNECTRETRY at the connected level does not rotate.
        Object[][] cases = {
                {waiting, "CONNECTRETRY", "Connection refused", connecting, true},
                {waiting, "CONNECTRETRY", "proxy refused: HTTP/1.1 407 Proxy Authentication Required", connecting, false},
                {waiting, "CONNECTRETRY", "Connection refused", connected, false},
                {waiting, "PINGCHECK", "FAILED, packet loss 60%", connected, true},
                {notWaiting, "PINGCHECK", "FAILED, packet loss 60%", connected, false},
                {waiting, "PINGCHECK", "SUCCESS", connected, false},
                {waiting, "CONNECTED", "SUCCESS", connected, false},
        };
        for (Object[] c : cases) {
            ProxyRotator rotator = (ProxyRotator) c[0];
            // Built without an intent and never started. It only has to exist so that the test can
            // see whether the rotator stops it.
            ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class).create();
            engines.add(engine);
            rotator.setVpnService(engine.get());
            rotator.setRotateProxies(true);
            // Three profiles are queued so that a rotation always has a next profile to start.
            for (int i = 0; i < 3; i++) rotator.addNextProfile(header);
            rotator.updateState((String) c[1], (String) c[2], 0, (ConnectionStatus) c[3], null);
            String what = c[1] + " " + c[2] + " " + c[3];
            if ((Boolean) c[4]) {
                // Waits for the recorded restart and consumes it, so that the next row does not
                // see it.
                nextStartedService(app); // the restart with the next profile
                assertTrue(what, shadowOf(engine.get()).isStoppedBySelf());
            } else {
                // A missing restart cannot be awaited, so the test waits 300 ms and then checks
                // that the engine was not stopped.
                Thread.sleep(300);
                assertFalse(what, shadowOf(engine.get()).isStoppedBySelf());
            }
            // Stops this row's rotation before the same rotator is reused in a later row.
            rotator.stopRotation();
        }
    }
}
