/*
 * Tests ConnectedActivity under Robolectric with the real OpenVPNService engine connecting to a
 * local listening socket. The screen's bind receives ExternalOpenVPNService's binder, or a fake
 * IOpenVPNAPIService in the timer test. setUp registers a LogSystem listener that records every
 * state name, so tests can wait for CONNECTED or check for NOPROCESS; tearDown removes it and
 * destroys each engine built. connect lets VpnStarter queue the engine's start intent and then
 * builds the service from it, because Robolectric only records started services. The tests cover
 * the country text and flag, the timer base, both disconnect paths, the page shown before
 * disconnecting and when the disconnect ad controller is replaced.
 */
package com.bridario.activities;

import static com.bridario.TestHost.useConfig;
import static com.bridario.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AdController;
import app.core.SimpleAdListener;
import app.core.AdNetworkConfig;
import app.core.SimpleAdController;
import app.core.StringResources;
import app.core.SysInfo;
import app.profile.VpnProfile;

import com.bridario.R;
import com.bridario.api.ExternalOpenVPNService;
import com.bridario.api.IOpenVPNAPIService;
import com.bridario.core.ConnectionStatus;
import com.bridario.core.ICSOpenVPNApplication;
import com.bridario.core.LogSystem;
import com.bridario.core.OpenVPNService;
import com.bridario.core.ProxyRotator;
import com.bridario.core.VpnStarter;
import com.bridario.ssl.SSLProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MainServer;

/** The connected screen against the engine stand-in, bound as the host would bind it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because updateState can be called from engine threads while the test thread
     * reads the list in waitFor.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final LogSystem.StateListener recorder = new LogSystem.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            states.add(state);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };
    /**
     * The address the profiles point at; this class never accepts from it, and it is closed in
     * tearDown.
     */
    private ServerSocket vpnServer;
    /**
     * Every engine built, including ones a test builds itself, so tearDown destroys them all;
     * engine holds only the one from the latest connect.
     */
    private final List<ServiceController<OpenVPNService>> engines = new ArrayList<>();
    private ServiceController<OpenVPNService> engine;

    @Before
    public void setUp() throws Exception {
        StringResources.getInstance();
        // Each test starts with us as the stored country; the ad test stores ir instead.
        SysInfo.storeCountryCode(app, "us");
        vpnServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LogSystem.addStateListener(recorder);
        // Registers the real API service's binder; the timer test calls bindApiTo again with a
        // fake, replacing the registration for the same intent.
        bindApiTo(Robolectric.buildService(ExternalOpenVPNService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        LogSystem.removeStateListener(recorder);
        for (ServiceController<OpenVPNService> e : engines) e.destroy();
        vpnServer.close();
        MainServer.stop();
    }

    private void bindApiTo(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExternalOpenVPNService.class),
                new ComponentName(app, ExternalOpenVPNService.class), binder);
    }

    /** Connects the engine to the local VPN server, as the main screen does for a server of this country. */
    private void connect(String countryCode) throws Exception {
        // The tag becomes the country the screen shows, e.g. de gives Germany and the flag_big_de
        // drawable.
        ProxyRotator.getInstance().setProfileTag(countryCode);
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = "127.0.0.1";
        profile.remotePort = vpnServer.getLocalPort();
        VpnStarter.start(app, profile);
        // The engine is built from the intent VpnStarter queued; the wait then ends once the
        // recorder has seen CONNECTED, or fails after TestHost's 30 s limit.
        engine = Robolectric.buildService(OpenVPNService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        engines.add(engine);
        waitFor(() -> states.contains("CONNECTED"));
    }

    private ConnectedActivity launch(Intent intent) {
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
        // Idling runs work posted during setup, such as delivering the bound service, before the
        // test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Turns a drawable name into its id so the flag check compares resource ids; getIdentifier
     * returns 0 for an unknown name.
     */
    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheServersCountryAndFlag() throws Exception {
        connect("de");
        ConnectedActivity a = launch(new Intent(app, ConnectedActivity.class));
        assertEquals("You are now connected to: Germany", ((TextView) a.findViewById(R.id.txtConnectedTo)).getText().toString());
        // getCreatedFromResId gives the resource the image view's drawable was loaded from.
        assertEquals(drawable("flag_big_de"), shadowOf(((ImageView) a.findViewById(R.id.imageViewBigFlag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timerRunsFromTheConnectionStartTime() {
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        // The fake reports a connection that started an hour ago on an sg server, and nothing else
        // is needed from it.
        bindApiTo(new IOpenVPNAPIService.Stub() {
            public long getConnectionStartTime_APIService() { return hourAgo; }
            public String getVpnServerCountryCode_APIService() { return "sg"; }
            public void disconnect() { }
        });
        long before = System.currentTimeMillis(), bootBefore = SystemClock.elapsedRealtime();
        ConnectedActivity a = launch(new Intent(app, ConnectedActivity.class));
        long after = System.currentTimeMillis(), bootAfter = SystemClock.elapsedRealtime();
        // The screen reads both clocks at some moment in between: the base is an hour before it.
        long base = ((Chronometer) a.findViewById(R.id.chronometer)).getBase();
        // The Chronometer base is on the elapsedRealtime clock, so the screen's base is elapsed
        // now minus (wall now minus start). Bounding "now" by the two snapshots gives this range.
        // For example, with before = after = start + 3600000 and both boot readings 10000, both
        // bounds are 10000 - 3600000 = -3590000.
        assertTrue(base + " ", base >= bootBefore - (after - hourAgo) && base <= bootAfter - (before - hourAgo));
    }

    @Test
    public void disconnectWithoutAdsStopsTheVpnAndGoesToTheDisconnectedSplash() throws Exception {
        connect("us");
        ConnectedActivity a = launch(new Intent(app, ConnectedActivity.class));
        a.findViewById(R.id.buttonDisconnect).performClick();
        // NOPROCESS reached the recorder, and the engine stopped itself rather than being stopped
        // from outside.
        assertTrue(states.contains("NOPROCESS"));
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        // The next entry in the stopped-services queue must be SSLProxyService.
        assertEquals(SSLProxyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = nextActivity(a);
        assertEquals(DisconnectShowAdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // With no ads configured, DisconnectShowAdActivity passes straight on to the splash with
        // the disconnected extra and finishes.
        DisconnectShowAdActivity d = Robolectric.buildActivity(DisconnectShowAdActivity.class, next).setup().get();
        Intent splash = nextActivity(d);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("disconnected", false));
        assertTrue(d.isFinishing());
    }

    @Test
    public void disconnectWithoutAdsStopsProxyRotation() throws Exception {
        connect("us");
        // Rotation is turned on with a profile for the same local server queued, so a replacement
        // engine would have a profile to start.
        ProxyRotator.getInstance().setRotateProxies(true);
        ProxyRotator.getInstance().addNextProfile("client\nremote 127.0.0.1 " + vpnServer.getLocalPort() + "\n");
        launch(new Intent(app, ConnectedActivity.class)).findViewById(R.id.buttonDisconnect).performClick();

        // A later engine that fails to connect is left alone, not replaced with the queued profile.
        ServiceController<OpenVPNService> later = Robolectric.buildService(OpenVPNService.class).create();
        engines.add(later);
        // A connect retry with no server reply, reported straight to LogSystem as an engine would,
        // is the state that rotation reacts to.
        LogSystem.updateState("CONNECTRETRY", "Connection refused", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        // A fixed real-time pause gives any rotation on another thread time to act before checking
        // that the later engine was not stopped.
        Thread.sleep(300);
        assertFalse(shadowOf(later.get()).isStoppedBySelf());
    }

    @Test
    public void disconnectLinkDisconnectsOnceBound() throws Exception {
        connect("us");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("unseenvpn://disconnect"));
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(ConnectedActivity.class.getName(), target.activityInfo.name);
        ConnectedActivity a = launch(link.setClassName(app, target.activityInfo.name));
        // The disconnect follows from the link alone once launch's idle has delivered the binding,
        // with no click.
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        assertEquals(DisconnectShowAdActivity.class.getName(), nextActivity(a).getComponent().getClassName());
    }

    @Test
    public void connectedPageOpensInWebViewActivityWithoutAViewer() throws Exception {
        // useConfig with no overrides starts MainServer and activates its config; the page
        // expected is MainServer's base URL plus /connected.html.
        String url = useConfig("") + "/connected.html";
        // Starting an activity that nothing in the package manager resolves now throws, so the
        // page has to open in the app's WebViewActivity.
        shadowOf(app).checkActivities(true);
        ActivityController<ConnectedActivity> screen = Robolectric.buildActivity(ConnectedActivity.class,
                new Intent(app, ConnectedActivity.class).putExtra("show_ad_before_disconnect", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectedActivity a = screen.get();
        Intent web = nextActivity(a);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The WebView is the first child of the content frame; getLastLoadedUrl shows which page
        // it loaded.
        WebView view = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // Restarting rebinds the API service; nextActivity returning null shows the page is not
        // opened a second time.
        screen.pause().stop().restart().start().resume(); // back from the page: the service binds again
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextActivity(a));
    }

    @Test
    public void disconnectAdControllerIsRebuiltOnlyWhenLoaded180MinutesAgoOrMore() {
        SysInfo.storeCountryCode(app, "ir"); // connected-ads are on for "ir" by default
        ICSOpenVPNApplication application = (ICSOpenVPNApplication) app;
        SimpleAdListener none = new SimpleAdListener() {
            public void onAdLoaded() { }
            public void onAdDismissed() { }
            public void onAllFailed() { }
        };
        AdController.AdUnitIds ids = new AdController.AdUnitIds("admob", "", "primary", "secondary");
        SimpleAdController loadedNow = new SimpleAdController(none, ids, new AdNetworkConfig("ir"), app);
        // A controller that began loading just now must be kept by the next launch.
        loadedNow.startLoadAd();
        shadowOf(Looper.getMainLooper()).idle();
        application.disconnectAdController = loadedNow;
        launch(new Intent(app, ConnectedActivity.class));
        assertSame(loadedNow, application.disconnectAdController);

        // A controller that never started loading must be replaced with a new one on launch.
        SimpleAdController neverLoaded = new SimpleAdController(none, ids, new AdNetworkConfig("ir"), app);
        application.disconnectAdController = neverLoaded;
        launch(new Intent(app, ConnectedActivity.class));
        assertNotSame(neverLoaded, application.disconnectAdController);
    }
}
