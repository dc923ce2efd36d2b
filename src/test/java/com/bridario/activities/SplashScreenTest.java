/*
 * Tests the Application's start and SplashScreenActivity under Robolectric, with MainServer
 * serving config, downloads and pages where a test needs the network. Each launch keeps its
 * ActivityController so tearDown can pause, stop and destroy every screen, stop MainServer and
 * clear remoteconfig.url. The country is set through the network country the TelephonyManager
 * shadow reports. nextActivity lets the main looper run until the app starts an activity, which
 * may come from another thread. The cases cover notification channels, the offline dialog, the
 * wait for config and its timeout, both buttons, the shortcut when the VPN runs, the screen after
 * a disconnect, sending logs, a carrier change and flag lookup.
 */
package com.bridario.activities;

import static com.bridario.TestHost.useConfig;
import static com.bridario.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridario.R;
import com.bridario.core.ConnectionStatus;
import com.bridario.core.LogSystem;
import com.bridario.core.OpenVPNService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.DownloadManager;
import app.core.FileDownloader;
import app.core.FlagConfig;
import standin.MainServer;

/** The Application's start and the splash screen, against the main-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @After
    public void tearDown() {
        // setup leaves each screen resumed, so every one is paused, stopped and destroyed in
        // launch order.
        for (ActivityController<?> c : launched) c.pause().stop().destroy();
        MainServer.stop();
        // With the property cleared, a later test that sets no URL does not fetch from this test's
        // stopped server.
        System.clearProperty("remoteconfig.url");
    }

    private SplashScreenActivity launch(Intent intent) {
        ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        launched.add(c);
        return c.get();
    }

    private void setCountry(String countryCode) {
        // The splash reads the country from the network country ISO, which the TelephonyManager
        // shadow lets the test set.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(countryCode);
    }

    private Intent nextActivity() {
        // The array cell lets the lambda keep the intent it polled; getNextStartedActivity removes
        // it from the queue, so it can't be read a second time.
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as showing a new dialog, before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applicationCreatesItsNotificationChannels() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channels openvpn_userreq, openvpn_bg and openvpn_newstat must exist right after the
        // Application starts, named from the app's strings; the user-request channel also needs
        // high importance.
        NotificationChannel userReq = manager.getNotificationChannel("openvpn_userreq");
        assertEquals(app.getString(R.string.channel_name_userreq), userReq.getName().toString());
        assertEquals(app.getString(R.string.channel_description_userreq), userReq.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, userReq.getImportance());
        assertEquals(app.getString(R.string.channel_name_background), manager.getNotificationChannel("openvpn_bg").getName().toString());
        assertEquals(app.getString(R.string.channel_name_status), manager.getNotificationChannel("openvpn_newstat").getName().toString());
    }

    @Test
    public void withoutNetworkTheDialogRetriesAndQuits() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline; the original network info is kept so it can be
        // restored mid-test.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity a = launch(new Intent());
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_internet_dialog_msg),
                ((TextView) offline.findViewById(android.R.id.message)).getText().toString());

        // Positive means retry: while still offline a new dialog appears, and once the network is
        // restored the retry enables quick connect.
        click(offline, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(offline, again);
        shadowOf(cm).setActiveNetworkInfo(online);
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.findViewById(R.id.btn_quick_connect).isEnabled());

        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity quitting = launch(new Intent());
        // Negative means quit: the activity finishes.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(quitting.isFinishing());
    }

    @Test
    public void onlineItWaitsForTheConfigThenStartsTheDownloadAndEnablesTheButtons() throws Exception {
        MainServer.start(0);
        String base = "http://127.0.0.1:" + MainServer.getPort();
        // The unique query gets past the minimum fetch interval, as in TestHost.useConfig, but
        // nothing waits for activation, so the splash's own wait is what gets tested.
        System.setProperty("remoteconfig.url", base + "/config?fetch=" + System.nanoTime());
        setCountry("tm"); // wait_for_config is on for "tm" by default
        SplashScreenActivity a = launch(new Intent());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);
        View quickConnect = a.findViewById(R.id.btn_quick_connect);
        // Quick connect stays disabled until the config arrives; once it is enabled, the progress
        // dialog is gone and MainServer's v4_server0 value is active.
        waitFor(quickConnect::isEnabled);
        assertFalse(waiting.isShowing());
        assertTrue(a.findViewById(R.id.btn_show_servers).isEnabled());
        assertEquals(base, FirebaseRemoteConfig.getInstance().getString("v4_server0"));
        assertNotNull(a.adController);
        // The download the splash starts must resolve to MainServer's base URL, which
        // FileDownloader logs after "final url:".
        waitFor(() -> FileDownloader.getLog().contains("final url:" + base + "/\n"));
    }

    @Test
    public void theWaitForTheConfigEndsAtItsTimeout() throws Exception {
        // Backlog 1 and no accept: the config request connects but never gets an answer, so only
        // the splash's timeout can end the wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("remoteconfig.url", "http://127.0.0.1:" + silent.getLocalPort() + "/config");
            setCountry("tm");
            SplashScreenActivity a = launch(new Intent());
            Dialog waiting = ShadowDialog.getLatestDialog();
            View quickConnect = a.findViewById(R.id.btn_quick_connect);
            // In looper time the buttons are still disabled at 4900 ms and enabled by 5100 ms,
            // which places the timeout between the two.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertFalse(quickConnect.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(quickConnect.isEnabled());
            assertFalse(waiting.isShowing());
        }
    }

    @Test
    public void quickConnectGoesOnAfterTheInterstitialAndShowServersAtOnceWhenAllAdsFailed() throws Exception {
        useConfig("");
        setCountry("us");
        SplashScreenActivity a = launch(new Intent());
        // Quick connect must start MainActivityNavDrawer with quick_connect true and a download_id
        // that DownloadManager still holds.
        a.findViewById(R.id.btn_quick_connect).performClick();
        Intent main = nextActivity();
        assertEquals(MainActivityNavDrawer.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("quick_connect", false));
        assertNotNull(DownloadManager.getInstance().getDownload(main.getLongExtra("download_id", 0)));

        SplashScreenActivity failed = launch(new Intent());
        failed.onAllFailed(); // the interstitial controller's report that every network failed
        failed.findViewById(R.id.btn_show_servers).performClick();
        // Read straight from the queue without waiting: once every ad has failed, the click starts
        // the server list at once.
        Intent servers = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityNavDrawer.class.getName(), servers.getComponent().getClassName());
        // The default is true, so only an explicit false extra passes.
        assertFalse(servers.getBooleanExtra("quick_connect", true));
    }

    @Test
    public void withTheVpnRunningItGoesStraightToTheConnectedScreen() throws Exception {
        // A running-service entry for OpenVPNService makes the VPN count as running, so launch
        // goes straight to ConnectedActivity.
        ActivityManager.RunningServiceInfo vpn = new ActivityManager.RunningServiceInfo();
        vpn.service = new ComponentName(app, OpenVPNService.class);
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setServices(List.of(vpn));
        launch(new Intent());
        assertEquals(ConnectedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The VPN connects while the splash screen is up: the engine reports it from its thread.
        shadowOf(activityManager).setServices(List.of());
        useConfig("");
        launch(new Intent());
        // The state change is reported from a non-main thread, and the splash must still start
        // ConnectedActivity, which nextActivity waits for.
        Thread engine = new Thread(() -> LogSystem.updateState("CONNECTED", "SUCCESS", 0, ConnectionStatus.LEVEL_CONNECTED, null));
        engine.start();
        engine.join();
        assertEquals(ConnectedActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void afterADisconnectContinueGoesToTheServerList() throws Exception {
        useConfig("");
        SplashScreenActivity a = launch(new Intent().putExtra("disconnected", true));
        // The post-disconnect layout has no quick-connect button; its continue button must open
        // the server list with quick_connect false.
        assertNull(a.findViewById(R.id.btn_quick_connect));
        a.findViewById(R.id.buttonContinueAfterDisconnect).performClick();
        Intent main = nextActivity();
        assertEquals(MainActivityNavDrawer.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("quick_connect", true));
    }

    @Test
    public void sendLogsShowsForTheDebugVersionCodeAndRunsTheReport() throws Exception {
        useConfig("");
        assertEquals(View.GONE, launch(new Intent()).findViewById(R.id.btnSendLogs).getVisibility());

        // With this override the send-logs button must turn visible, where it was gone without it.
        useConfig("version_code_debug_features=1");
        View sendLogs = launch(new Intent()).findViewById(R.id.btnSendLogs);
        assertEquals(View.VISIBLE, sendLogs.getVisibility());
        // LogManager, a process singleton, makes the logs folder only once per process; each test
        // has a fresh files folder.
        new File(app.getFilesDir(), "logs").mkdirs();
        sendLogs.performClick();
        // The report ends in a dialog titled Send Feedback, shown after work the main looper has
        // to run; afterwards the logs folder holds a file whose name starts with log-.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Send Feedback".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        String[] logs = new File(app.getFilesDir(), "logs").list();
        assertTrue(logs[0].startsWith("log-"));
    }

    @Test
    public void aCarrierChangeSinceTheFirstStartIsNoticed() {
        // Without a network there is no fetch; the first launch sees de, and the second, with fr,
        // must log the change under the tag SplashScr.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no config fetch needed
        setCountry("de");
        launch(new Intent());
        setCountry("fr");
        launch(new Intent());
        assertTrue(ShadowLog.getLogsForTag("SplashScr").stream().anyMatch(item -> item.msg.equals("onCreate: cchng detected")));
    }

    @Test
    public void flagsAreLookedUpByCountryThenByTheCountryListThenForAll() throws Exception {
        // de reads its own key test_flag_de, false, before the country list; tm is in the
        // test_flag list, so true; fr is neither, so it falls to test_flag_un, true. An unknown
        // flag returns its default, false, and test_value has no de key, so it reads
        // test_value_un, all.
        useConfig("test_flag_de=false&test_flag=tm,de&test_flag_un=true&test_value_un=all");
        FlagConfig flags = FlagConfig.getInstance();
        assertFalse(flags.getFlag("test_flag", true, "de"));
        assertTrue(flags.getFlag("test_flag", false, "tm"));
        assertTrue(flags.getFlag("test_flag", false, "fr"));
        assertFalse(flags.getFlag("no_such_flag", false, "fr"));
        assertEquals("all", flags.getString("test_value", "de"));
    }
}
