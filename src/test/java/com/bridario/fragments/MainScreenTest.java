package com.bridario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridario.R;
import com.bridario.activities.BugReportActivity;
import com.bridario.activities.ConnectedActivity;
import com.bridario.activities.MainActivityNavDrawer;
import com.bridario.core.OpenVPNService;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.core.DownloadFailLogger;
import app.core.DownloadManager;
import app.core.ServerInfo;
import app.core.SysInfo;
import app.profile.VpnProfile;
import app.dialog.ExitDialog;
import standin.MainServer;

/** The main screen against the main-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String DEAD = "http://127.0.0.1:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private String base;

    @Before
    public void startMainServer() throws Exception {
        MainServer.start(0);
        base = "http://127.0.0.1:" + MainServer.getPort();
        SysInfo.storeCountryCode(app, "us");
    }

    @After
    public void stop() {
        for (ActivityController<?> c : launched) c.pause().stop().destroy();
        MainServer.stop();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static <T> T waitForValue(Supplier<T> next) {
        List<T> got = new ArrayList<>();
        waitFor(() -> { T t = next.get(); if (t != null) got.add(t); return !got.isEmpty(); });
        return got.get(0);
    }

    /** Activates the main server's remote config with these values changed ("k=v&k2=v2"). */
    private void useConfig(String overrides) {
        System.setProperty("remoteconfig.url", base + "/config?" + overrides);
        boolean[] done = {false};
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(t -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private MainActivityNavDrawer launch(Intent intent) {
        intent.setClass(app, MainActivityNavDrawer.class);
        ActivityController<MainActivityNavDrawer> c = Robolectric.buildActivity(MainActivityNavDrawer.class, intent).setup();
        launched.add(c);
        return c.get();
    }

    private static ListView waitForServers(Activity a) {
        ListView list = a.findViewById(R.id.listServers);
        waitFor(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    private Intent nextActivity() {
        return waitForValue(() -> shadowOf(app).getNextStartedActivity());
    }

    private Intent nextService(Class<?> service) {
        return waitForValue(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i == null || i.getComponent().getClassName().equals(service.getName()) ? i : null;
        });
    }

    /** Runs the engine service the app started (Robolectric only records the start). */
    private Intent connectedActivity() {
        Robolectric.buildService(OpenVPNService.class, nextService(OpenVPNService.class)).create().startCommand(0, 1);
        return nextActivity();
    }

    private static MainFragment fragment(Activity a) {
        return (MainFragment) a.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsSortedServersAndConnectsToThePickedOne() {
        useConfig("");
        ListView list = waitForServers(launch(new Intent()));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) order.add(((ServerInfo) list.getAdapter().getItem(i)).getHostname());
        assertEquals(List.of("de1", "us1", "nl1", "sg1"), order);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Frankfurt, Germany", ((TextView) row.findViewById(R.id.txtServerName)).getText().toString());
        assertEquals("Load 31%", ((TextView) row.findViewById(R.id.txtServerLoad)).getText().toString());
        assertEquals(app.getResources().getIdentifier("flag_big_de", "drawable", app.getPackageName()),
                shadowOf(((ImageView) row.findViewById(R.id.imgFlag)).getDrawable()).getCreatedFromResId());

        list.performItemClick(row, 2, 2);
        Intent connected = connectedActivity();
        assertEquals(ConnectedActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals("flag_big_nl", connected.getStringExtra("flag"));
        assertTrue(connected.getBooleanExtra("show_ad_before_disconnect", false));
        assertEquals("nl", ProxyRotator.getInstance().getProfileTag());
    }

    @Test
    public void quickConnectUsesTheSplashDownloadAndTheBestServer() {
        useConfig("");
        long id = DownloadManager.getInstance().startDownload(base + "/", new DownloadFailLogger("test", app), new ArrayList<>());
        launch(new Intent().putExtra("download_id", id).putExtra("quick_connect", true));
        assertEquals("flag_big_de", connectedActivity().getStringExtra("flag"));
    }

    @Test
    public void failedDownloadRetriesWithTheNextMainServer() {
        useConfig("v4_server0=" + DEAD + "&v4_server1=" + base);
        long id = DownloadManager.getInstance().startDownload(DEAD + "/", new DownloadFailLogger("test", app), new ArrayList<>());
        MainActivityNavDrawer a = launch(new Intent().putExtra("download_id", id));
        waitForServers(a);
        assertEquals(1, fragment(a).downloadRetryCount);
    }

    @Test
    public void saysSoWhenEveryMainServerFails() {
        useConfig("v4_server0=" + DEAD + "&v4_server1=" + base + "/missing");
        MainActivityNavDrawer a = launch(new Intent());
        TextView status = a.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().toString().equals(a.getString(R.string.server_list_failed)));
        assertEquals(2, fragment(a).downloadRetryCount);
    }

    /** Picks the first server as a user in this country and returns the service the app starts. */
    private Intent connectAs(String country, Class<?> service) {
        SysInfo.storeCountryCode(app, country);
        waitForServers(launch(new Intent())).performItemClick(null, 0, 0);
        return nextService(service);
    }

    @Test
    public void connectModeFollowsTheUserCountry() {
        useConfig("first_connect_type_tm=ssl&first_connect_type_az=proxy");
        Intent ssl = connectAs("tm", SSLProxyService.class);
        assertEquals("127.0.0.1", ssl.getStringExtra("target_host"));
        assertEquals(MainServer.getPort(), ssl.getIntExtra("target_port", 0));
        assertFalse(ssl.getStringExtra("proxy_host").isEmpty());

        VpnProfile proxied = (VpnProfile) connectAs("az", OpenVPNService.class).getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
        assertEquals("http", proxied.proxyType);
        assertEquals(MainServer.getPort(), proxied.remotePort);

        VpnProfile direct = (VpnProfile) connectAs("us", OpenVPNService.class).getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
        assertNull(direct.proxyType);
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        MainActivityNavDrawer a = launch(new Intent());
        ListView drawer = a.findViewById(R.id.navigation_drawer);
        String[] expected = {null, "https://bridario.example/privacy", "https://bridario.example/terms",
                "market://details?id=com.bridario", BugReportActivity.class.getName()};
        for (int i = 1; i < expected.length; i++) {
            drawer.performItemClick(null, i, i);
            Intent started = nextActivity();
            assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
        drawer.performItemClick(null, 0, 0);
        assertTrue(fragment(a) != null);
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        MainActivityNavDrawer a = launch(new Intent());
        a.onBackPressed();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing() || a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void parsesTheServerList() throws Exception {
        List<ServerInfo> servers = MainFragment.parseServers(new JSONObject("{\"servers\": [{\"hostname\": \"at1\", "
                + "\"country\": \"AT\", \"label\": \"Vienna\", \"cpu\": 12, \"memory\": 40.5, \"bandwidth\": 33, "
                + "\"clients\": 7, \"addresses\": [\"10.0.0.5\", \"10.0.0.6\"]}]}"));
        ServerInfo at = servers.get(0);
        assertEquals(1, servers.size());
        assertEquals("at1", at.getHostname());
        assertEquals("at", at.getLocation2().getKey());
        assertEquals("Vienna", at.getLocation2().getLabel());
        assertEquals("flag_big_at", at.getLocation2().getFlagUrl());
        assertEquals(40.5, at.getMaxLoad(), 0);
        assertEquals("7", at.getClientCountText());
        assertEquals("10.0.0.5", at.getCurrentAddress());
        assertEquals("10.0.0.6", at.nextAddress());
    }
}
