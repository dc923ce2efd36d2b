/*
 * Tests the main activity and its MainFragment against MainServer on loopback. Before each test
 * the country is stored as "us" and the config is reset through useConfig, which returns the base
 * URL used for downloads. Activities are launched fully set up and tracked. Engine services are
 * built by hand from recorded start intents, because Robolectric only records them. Tests wait for
 * a recorded activity start, such as ConnectedActivity. The tests cover the server list and its
 * sorting, quick connect, fallback to a second main server, the connect mode chosen by country,
 * the drawer, downloads through proxies, the exit dialog and list parsing.
 */
package com.bridario.fragments;

import static com.bridario.TestHost.useConfig;
import static com.bridario.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bridario.R;
import com.bridario.activities.BugReportActivity;
import com.bridario.activities.ConnectedActivity;
import com.bridario.activities.MainActivityNavDrawer;
import com.bridario.core.OpenVPNService;
import com.bridario.core.PrefsUtil;
import com.bridario.core.ProxyRotator;
import com.bridario.ssl.SSLProxyService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.core.CipherUtils;
import app.core.DownloadFailLogger;
import app.core.DownloadManager;
import app.core.FileDownloader;
import app.core.ProxyServer;
import app.core.ServerInfo;
import app.core.SysInfo;
import app.profile.VpnProfile;
import app.dialog.ExitDialog;
import standin.MainServer;

/** The main screen against the main-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private final List<ServiceController<?>> engines = new ArrayList<>();
    private String base;

    @Before
    public void startMainServer() throws Exception {
        SysInfo.storeCountryCode(app, "us");
        // The base URL kept here is where quick connect starts its download, as base plus "/".
        base = useConfig("");
    }

    @After
    public void stop() {
        // Each activity goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> c : launched) c.pause().stop().destroy();
        for (ServiceController<?> e : engines) e.destroy();
        // Connecting tests hand profiles to the shared rotator, so it is stopped before the next
        // test.
        ProxyRotator.getInstance().stopRotation();
        MainServer.stop();
    }

    /** A port that was free a moment ago: nothing answers there. */
    private static int freePort() throws IOException {
        // Binding to port 0 and closing at once leaves a port that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String deadUrl() throws IOException {
        // A URL whose connections are refused at once, so downloads from it fail fast.
        return "http://127.0.0.1:" + freePort();
    }

    private static <T> T waitForValue(Supplier<T> next) {
        // waitFor only takes a condition, so the list captures the first non-null value. The
        // supplier is not called again once a value is captured, so no second recorded start is
        // consumed.
        List<T> got = new ArrayList<>();
        waitFor(() -> { T t = next.get(); if (t != null) got.add(t); return !got.isEmpty(); });
        return got.get(0);
    }

    private MainActivityNavDrawer launch(Intent intent) {
        intent.setClass(app, MainActivityNavDrawer.class);
        // setup runs the whole lifecycle up to a resumed, visible activity.
        ActivityController<MainActivityNavDrawer> c = Robolectric.buildActivity(MainActivityNavDrawer.class, intent).setup();
        launched.add(c);
        return c.get();
    }

    /** Waits for the stand-in's four servers, or for the screen to say the list failed. */
    private static ListView waitForServers(Activity a) {
        ListView list = a.findViewById(R.id.listServers);
        TextView status = a.findViewById(R.id.txtStatus);
        // The wait ends on either outcome. A failed list then fails the assertion below at once,
        // not with a timeout.
        waitFor(() -> list.getAdapter().getCount() == 4 || status.getText().toString().equals(a.getString(R.string.server_list_failed)));
        assertEquals(4, list.getAdapter().getCount());
        return list;
    }

    private Intent nextActivity() {
        return waitForValue(() -> shadowOf(app).getNextStartedActivity());
    }

    private Intent nextService(Class<?> service) {
        return waitForValue(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            // A start of any other service is consumed and dropped, because returning null keeps
            // the poll going.
            return started == null || started.getComponent().getClassName().equals(service.getName()) ? started : null;
        });
    }

    /** Runs the engine service the app started (Robolectric only records the start). */
    private Intent connectedActivity() {
        // startCommand makes the engine act on the profile, and its start of the connected screen
        // is read next.
        engines.add(Robolectric.buildService(OpenVPNService.class, nextService(OpenVPNService.class)).create().startCommand(0, 1));
        return nextActivity();
    }

    private static MainFragment fragment(MainActivityNavDrawer a) {
        // MainFragment is the fragment held in the container view.
        return (MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsSortedServersAndConnectsToThePickedOne() {
        ListView list = waitForServers(launch(new Intent()));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) order.add(((ServerInfo) list.getAdapter().getItem(i)).getHostname());
        // The expected order comes from the four entries in MainServer's data.
        assertEquals(List.of("de1", "us1", "nl1", "sg1"), order);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Frankfurt, Germany", ((TextView) row.findViewById(R.id.txtServerName)).getText().toString());
        assertEquals("Load 31%", ((TextView) row.findViewById(R.id.txtServerLoad)).getText().toString());
        assertEquals(app.getResources().getIdentifier("flag_big_de", "drawable", app.getPackageName()),
                shadowOf(((ImageView) row.findViewById(R.id.imgFlag)).getDrawable()).getCreatedFromResId());

        // Position 2 is nl1 in the sorted order above, so the connected screen gets the nl flag
        // and the rotator's tag is "nl".
        list.performItemClick(row, 2, 2);
        Intent connected = connectedActivity();
        assertEquals(ConnectedActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals("flag_big_nl", connected.getStringExtra("flag"));
        assertTrue(connected.getBooleanExtra("show_ad_before_disconnect", false));
        assertEquals("nl", ProxyRotator.getInstance().getProfileTag());
    }

    @Test
    public void quickConnectUsesTheSplashDownloadAndTheBestServer() {
        // The download starts before the launch, and its id goes in the intent so the screen
        // reuses it instead of starting its own.
        long id = DownloadManager.getInstance().startDownload(base + "/", new DownloadFailLogger("test", app), new ArrayList<>());
        launch(new Intent().putExtra("download_id", id).putExtra("quick_connect", true));
        // Quick connect picks de1, the first server in the sorted order.
        assertEquals("flag_big_de", connectedActivity().getStringExtra("flag"));
    }

    @Test
    public void firstLaunchListsAndQuickConnectsWhenTheSplashDownloadPrecededTheConfig() {
        // The splash built its URL from the empty built-in main server; the config now names the stand-in.
        String path = CipherUtils.decryptWithDefaultKey(FirebaseRemoteConfig.getInstance().getString("url_path_proxy"));
        // Only the decrypted path is passed, with no host, as if the built-in main server were
        // empty.
        long id = DownloadManager.getInstance().startDownload(path, new DownloadFailLogger("srv_bg", app), new ArrayList<>());
        waitForServers(launch(new Intent().putExtra("download_id", id).putExtra("quick_connect", true)));
        assertEquals(ConnectedActivity.class.getName(), connectedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadRetriesWithTheNextMainServer() throws Exception {
        // The stand-in moves to the port the config names as the second main server.
        int second = freePort();
        // Keys are separated by "&". Server 0 refuses connections and server 1 is the port where
        // MainServer is started next.
        useConfig("v4_server0=" + deadUrl() + "&v4_server1=http://127.0.0.1:" + second);
        MainServer.start(second);
        // The first download goes to a dead URL, so the list can only arrive through the retry
        // with server 1.
        long id = DownloadManager.getInstance().startDownload(deadUrl() + "/", new DownloadFailLogger("test", app), new ArrayList<>());
        waitForServers(launch(new Intent().putExtra("download_id", id)));
    }

    @Test
    public void saysSoWhenEveryMainServerFails() throws Exception {
        useConfig("v4_server0=" + deadUrl() + "&v4_server1=" + deadUrl());
        MainActivityNavDrawer a = launch(new Intent());
        TextView status = a.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().toString().equals(a.getString(R.string.server_list_failed)));
        // Two retries, one for each configured main server, before the screen reports the failure.
        assertEquals(2, fragment(a).downloadRetryCount);
    }

    /** Picks the first server as a user in this country and returns the service the app starts. */
    private Intent connectAs(String country, Class<?> service) {
        // The country is stored before the launch so that the click below uses it. Position 0 is
        // clicked with no row view.
        SysInfo.storeCountryCode(app, country);
        waitForServers(launch(new Intent())).performItemClick(null, 0, 0);
        return nextService(service);
    }

    @Test
    public void connectModeFollowsTheUserCountry() throws Exception {
        // The connect type is chosen per country by the two-letter suffix. "us" has no key, so it
        // connects directly.
        useConfig("first_connect_type_tm=ssl&first_connect_type_az=proxy");
        Intent ssl = connectAs("tm", SSLProxyService.class);
        assertEquals("127.0.0.1", ssl.getStringExtra("target_host"));
        // The SSL service is aimed at MainServer's port, and it is given a proxy host to tunnel
        // through.
        assertEquals(MainServer.getPort(), ssl.getIntExtra("target_port", 0));
        assertFalse(ssl.getStringExtra("proxy_host").isEmpty());

        // In proxy mode the OpenVPN profile gets an http proxy, and it keeps MainServer's port as
        // its remote.
        VpnProfile proxied = (VpnProfile) connectAs("az", OpenVPNService.class).getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
        assertEquals("http", proxied.proxyType);
        assertEquals(MainServer.getPort(), proxied.remotePort);

        VpnProfile direct = (VpnProfile) connectAs("us", OpenVPNService.class).getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
        assertNull(direct.proxyType);
    }

    @Test
    public void drawerItemsOpenTheirPagesAndTheDrawerRemembersItsState() {
        MainActivityNavDrawer a = launch(new Intent());
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START);
        // Robolectric draws nothing by itself: the drawer's slide is stepped by hand.
        for (int i = 0; i < 100 && !layout.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        // Opening the drawer records in app preferences that the user has learned it.
        assertTrue(PrefsUtil.getAppPreferences(a).getBoolean("navigation_drawer_learned", false));

        ListView drawer = a.findViewById(R.id.navigation_drawer);
        // Index 0 is null because the loop starts at 1. Each remaining entry is the page that the
        // drawer item opens.
        String[] expected = {null, "https://bridario.example/privacy", "https://bridario.example/terms",
                "market://details?id=com.bridario", BugReportActivity.class.getName()};
        for (int i = 1; i < expected.length; i++) {
            drawer.performItemClick(null, i, i);
            Intent started = nextActivity();
            // Explicit intents are compared by class name and the others by their data URI.
            assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
        drawer.setSaveEnabled(false); // the list's own saved check would hide the fragment's
        // After recreation, the last item clicked, the bug report at index 4, must still be
        // checked.
        ActivityController<?> controller = launched.get(0).recreate();
        a = (MainActivityNavDrawer) controller.get();
        drawer = a.findViewById(R.id.navigation_drawer);
        assertEquals(expected.length - 1, drawer.getCheckedItemPosition());
        // Item 0 brings the main fragment back into the container.
        drawer.performItemClick(null, 0, 0);
        assertTrue(fragment(a) != null);
    }

    @Test
    public void serverListComesThroughTheDownloadProxiesWhereTheCountryUsesThem() throws Exception {
        // Only a proxy reaches this main server: the stand-in, which serves its own files to
        // proxy requests for any host.
        useConfig("use_proxy_for_downloads_us=true&v4_server0=http://mainserver.invalid");
        // An http proxy entry pointing at MainServer's port, with empty credentials.
        ProxyServer standIn = new ProxyServer("http", "127.0.0.1", "" + MainServer.getPort(), "", "");
        FileDownloader.ProxyRegistry.getInstance().addProxy(standIn);
        try {
            waitForServers(launch(new Intent()));
        } finally {
            // Removed in finally so the registry, which is shared, holds no stale proxy for later
            // tests.
            FileDownloader.ProxyRegistry.getInstance().removeProxy(standIn);
        }
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        MainActivityNavDrawer a = launch(new Intent());
        a.onBackPressed();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        // The exit dialog shows its ad template as soon as it opens.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ad_template).getVisibility());
        dialog.findViewById(R.id.btn_no).performClick();
        // "No" closes the dialog and leaves the activity running, so a second back press must ask
        // again.
        assertFalse(dialog.isShowing() || a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachMainServersAnswerFillsItsOwnSlotWhateverTheOrder() {
        // Two empty slots exist up front, so answers can be written by index.
        List<String> slots = new ArrayList<>(List.of("", ""));
        // The collector is built with a fresh MainFragment that is not attached, and with two
        // expected answers.
        AddressCollector collector = new AddressCollector(new MainFragment(), 2, slots, null);
        // The second server answers first, which shows that slot order follows the index and not
        // the arrival order.
        collector.onResult("http://second", 1);
        collector.onResult("http://first", 0);
        String path = FirebaseRemoteConfig.getInstance().getString("url_path_proxy_v3");
        // Each answer is stored with the url_path_proxy_v3 path appended.
        assertEquals(List.of("http://first" + path, "http://second" + path), slots);
    }

    @Test
    public void parsesTheServerList() throws Exception {
        List<ServerInfo> servers = MainFragment.parseServers(new JSONObject("{\"servers\": [{\"hostname\": \"at1\", "
                + "\"country\": \"AT\", \"label\": \"Vienna\", \"cpu\": 12, \"memory\": 40.5, \"bandwidth\": 33, "
                + "\"clients\": 7, \"addresses\": [\"10.0.0.5\", \"10.0.0.6\"]}]}"));
        ServerInfo at = servers.get(0);
        assertEquals(1, servers.size());
        assertEquals("at1", at.getHostname());
        // The country key is lowercased, and the flag name is "flag_big_" followed by that key.
        assertEquals("at", at.getLocation().getKey());
        assertEquals("Vienna", at.getLocation().getLabel());
        assertEquals("flag_big_at", at.getLocation().getFlagUrl());
        // 40.5 is the largest of cpu 12, memory 40.5 and bandwidth 33.
        assertEquals(40.5, at.getMaxLoad(), 0);
        // The first address in the list is the current one.
        assertEquals("10.0.0.5", at.getCurrentAddress());
    }
}
