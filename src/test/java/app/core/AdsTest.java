/*
 * Robolectric tests for the ad code: the disconnect flow on ConnectedActivity, the splash
 * interstitial's fallback from one network to the next, the native ad on the connected screen,
 * ConfirmDialog's layout, network priority taken from remote config, and mapping placement ids
 * back to networks. setUp binds a fake VPN API that reports country "ir" and records a disconnect
 * into the same events list that the Events listener writes ad callbacks to, so one assertion
 * checks their combined order. Posted work only runs when a test idles the main looper. A test
 * that serves remote config leaves a system property that tearDown uses to undo it.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridario.R;
import com.bridario.TestHost;
import com.bridario.activities.ConnectedActivity;
import com.bridario.activities.MainActivityNavDrawer;
import com.bridario.api.ExternalOpenVPNService;
import com.bridario.api.IOpenVPNAPIService;
import com.bridario.core.ICSOpenVPNApplication;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.AdNetworkConfig.AdNetwork;
import app.dialog.ConfirmDialog;
import standin.MainServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Shared ids: one AdMob unit, an empty second id, and primary and secondary Audience Network
     * placements, in the order the AdUnitIds constructor takes them.
     */
    private static final AdController.AdUnitIds IDS = new AdController.AdUnitIds("admob-unit", "", "fan-primary", "fan-secondary");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Written by both the Events listener and the fake VPN API, so a test can assert ad results
     * and the VPN stop in one ordered list.
     */
    private final List<String> events = new ArrayList<>();

    /** Records what the ad controllers report, in order. */
    private class Events implements SimpleAdListener, AdCallback {
        /**
         * Each callback appends one fixed word, so the list shows which callbacks fired and in
         * what order.
         */
        public void onAdLoaded() { events.add("loaded"); }
        public void onAllFailed() { events.add("all failed"); }
        public void onAdDismissed() { events.add("dismissed"); }
    }

    @Before
    public void setUp() {
        // Creates the StringResources singleton before any activity under test is built.
        StringResources.getInstance();
        SysInfo.storeCountryCode(app, "ir"); // ads while connected are on for "ir" by default
        // A fake VPN API: the connection appears to have just started in "ir", and disconnect only
        // records "vpn stopped", so no tunnel is involved.
        IOpenVPNAPIService api = new IOpenVPNAPIService.Stub() {
            public long getConnectionStartTime_APIService() { return System.currentTimeMillis(); }
            public String getVpnServerCountryCode_APIService() { return "ir"; }
            public void disconnect() { events.add("vpn stopped"); }
        };
        // Makes a bind to ExternalOpenVPNService hand back this binder, so the connected screen
        // talks to the fake API.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExternalOpenVPNService.class),
                new ComponentName(app, ExternalOpenVPNService.class), api.asBinder());
    }

    @After
    public void tearDown() throws Exception {
        // Runs only when the remote-config URL property is set; it empties the config, stops the
        // server and clears the property, so the next test starts without them.
        if (System.getProperty("remoteconfig.url") != null) {
            TestHost.useConfig(""); // drops this test's remote-config values for the tests that follow
            MainServer.stop();
            System.clearProperty("remoteconfig.url");
        }
    }

    /**
     * Runs the tasks queued on the main looper that are due now; tests call it after each step
     * that posts work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds ConnectedActivity and idles, so the work it posts while starting has run before the
     * test clicks anything.
     */
    private ConnectedActivity connectedScreen() {
        ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, new Intent(app, ConnectedActivity.class)).setup().get();
        idle();
        return screen;
    }

    /**
     * Takes the next activity the screen started and returns its class name, or null if none was
     * started; each call consumes one.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * With the remote-config ids empty, every network fails, so the disconnect goes straight from
     * the progress dialog to stopping the VPN and leaving.
     */
    @Test
    public void disconnectWhenEveryNetworkFailedShowsProgressThenLeavesWithoutAnAd() {
        ConnectedActivity screen = connectedScreen(); // the remote-config ad ids are empty
        assertNotNull(((ICSOpenVPNApplication) app).disconnectAdController);
        screen.findViewById(R.id.buttonDisconnect).performClick();
        // The progress dialog is the latest one shown after the click, and its text is checked
        // before idling, so it comes before the VPN stops.
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        assertEquals(app.getString(R.string.disconnecting), progress.getText().toString());

        idle();
        // Only the VPN stop is recorded, because the screen's own controller does not report to
        // this test's Events.
        assertEquals(List.of("vpn stopped"), events);
        assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
    }

    @Test
    public void reusedDisconnectAdIsShownAndItsDismissalLeavesForTheServerList() {
        // A controller loaded before the screen exists and set on the application, so the screen
        // reuses it and its "loaded" lands in events ahead of the disconnect.
        SimpleAdController loadedEarlier = new SimpleAdController(new Events(), IDS, new AdNetworkConfig("ir"), app);
        loadedEarlier.startLoadAd();
        idle();
        ((ICSOpenVPNApplication) app).disconnectAdController = loadedEarlier;

        ConnectedActivity screen = connectedScreen();
        screen.findViewById(R.id.buttonDisconnect).performClick();
        idle();
        // The ad was loaded before the disconnect stopped the VPN; leaving for
        // MainActivityNavDrawer follows the ad's dismissal.
        assertEquals(List.of("loaded", "vpn stopped"), events);
        assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
    }

    @Test
    public void disconnectAdIdsComeFromTheRemoteConfigForTheUsersCountry() throws Exception {
        // Gives the disconnect ad a primary Audience Network id for "ir", the country stored in
        // setUp; the other ids stay empty.
        TestHost.useConfig("disconnect_audience_network_primary_id_ir=fan-disconnect");
        ConnectedActivity screen = connectedScreen(); // builds a fresh disconnect-ad controller
        screen.findViewById(R.id.buttonDisconnect).performClick();
        idle();
        // The shown interstitial is detected through the analytics log line, since the screen's
        // controller does not report to events.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item -> item.msg.equals("event interstitial_shown")));
        assertEquals(List.of("vpn stopped"), events);
        assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
    }

    @Test
    public void nativeAdFillsTheConnectedScreen() {
        View template = connectedScreen().findViewById(R.id.ad_template_connected);
        // Once the screen's start-up work has run, the native ad template is visible.
        assertEquals(View.VISIBLE, template.getVisibility());
    }

    @Test
    public void confirmDialogShowsItsTitleYesButtonAndAdOnly() {
        // With an empty message, the dialog hides the message text and the No button, leaving the
        // title, the Yes button and the ad.
        ConfirmDialog confirm = new ConfirmDialog(activity, new NativeAd(), "Title", "", "Go", v -> events.add("yes"), null, null);
        confirm.show();
        assertEquals("Title", ((TextView) confirm.findViewById(R.id.txtDialogTitle)).getText().toString());
        assertEquals(View.GONE, confirm.findViewById(R.id.txtDialogText).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_no).getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.ad_template).getVisibility());
        // Yes runs its listener and then closes the dialog.
        confirm.findViewById(R.id.btn_yes).performClick();
        assertEquals(List.of("yes"), events);
        assertFalse(confirm.isShowing());
    }

    private InterstitialAdController splashInterstitial(AdController.AdUnitIds ids) {
        // A splash interstitial for "ir" that reports to Events and runs its timed steps on the
        // main looper.
        return new InterstitialAdController(activity, new Events(), null, new AdNetworkConfig("ir"), ids, new Handler(Looper.getMainLooper()));
    }

    /** The networks the splash interstitial asked for an ad, in order. */
    private static List<String> adRequests() {
        List<String> requests = new ArrayList<>();
        // Each "loadAd: " line under AdCtrl is one request; cutting the 8-character prefix leaves
        // the network's name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdCtrl"))
            if (item.msg.startsWith("loadAd: ")) requests.add(item.msg.substring(8));
        return requests;
    }

    @Test
    public void splashInterstitialTriesEachNetworkAfterTheOneBeforeFailedAndShowsTheLoadedOne() {
        // The default order is primary, secondary, AdMob; the stand-in ads fail on an empty id.
        InterstitialAdController controller = splashInterstitial(new AdController.AdUnitIds("admob-unit", "", "", "fan-secondary"));
        // With an empty primary id, the first network fails, the secondary loads, and AdMob is
        // never asked: two requests and one "loaded".
        controller.startLoading();
        idle();
        assertEquals(List.of("loaded"), events);
        assertEquals(List.of("AUDIENCE_NETWORK_PRIMARY", "AUDIENCE_NETWORK_SECONDARY"), adRequests());

        // show returns true for the loaded ad, and after idling its dismissal has been reported.
        assertTrue(controller.show(activity));
        idle();
        assertEquals(List.of("loaded", "dismissed"), events);
    }

    @Test
    public void disconnectAdLoadedBelowAFailedNetworkIsReportedWhileTheLastStillLoads() {
        System.setProperty("ads.standin.delay.ms", "60000"); // the stand-ins' own answers come too late to matter
        try {
            SimpleAdController controller = new SimpleAdController(new Events(), IDS, new AdNetworkConfig("ir"), app);
            controller.startLoadAd(); // primary, secondary, AdMob
            // The secondary answers first but ranks below the still-pending primary, so nothing is
            // reported yet.
            controller.onNetworkLoaded(AdNetwork.AUDIENCE_NETWORK_SECONDARY);
            assertEquals(List.of(), events);
            // Once the primary fails, the secondary is the best answer left and is reported at
            // once, even though AdMob below it has not answered.
            controller.onAdFailed(AdNetwork.AUDIENCE_NETWORK_PRIMARY, "no fill");
            assertEquals(List.of("loaded"), events);
        } finally {
            // Cleared in finally so the long delay cannot carry over into later tests.
            System.clearProperty("ads.standin.delay.ms");
        }
    }

    @Test
    public void splashInterstitialReportsAllFailedAfterTryingEveryNetwork() {
        // With all four ids empty, each network fails in turn, and "all failed" is reported once,
        // only after the last request.
        splashInterstitial(new AdController.AdUnitIds("", "", "", "")).startLoading();
        idle();
        assertEquals(List.of("all failed"), events);
        assertEquals(List.of("AUDIENCE_NETWORK_PRIMARY", "AUDIENCE_NETWORK_SECONDARY", "ADMOB"), adRequests());
    }

    @Test
    public void networkPriorityIsTheCountrysAdconfig2Order() throws Exception {
        // Each key is adconfig2_ plus a country code, and each value lists networks in priority
        // order; pairs are separated by '&'.
        TestHost.useConfig("adconfig2_zz=admob,audience_network_secondary&adconfig2_un=audience_network_secondary");
        assertArrayEquals(new AdNetwork[]{AdNetwork.ADMOB, AdNetwork.AUDIENCE_NETWORK_SECONDARY}, new AdNetworkConfig("zz").getNetworks());
        // "ir" has no key of its own here, yet gets the adconfig2_un list.
        assertArrayEquals(new AdNetwork[]{AdNetwork.AUDIENCE_NETWORK_SECONDARY}, new AdNetworkConfig("ir").getNetworks());
    }

    @Test
    public void disconnectGivesUpWaitingForAdsAfterEightSeconds() {
        System.setProperty("ads.standin.delay.ms", "60000"); // networks that do not answer in time
        try {
            ConnectedActivity screen = connectedScreen();
            screen.findViewById(R.id.buttonDisconnect).performClick();
            // At 7.9 seconds the screen has not left yet; 0.2 seconds more passes the 8-second
            // limit, and it moves to MainActivityNavDrawer without an ad.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
            assertNull(nextScreen(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
        } finally {
            System.clearProperty("ads.standin.delay.ms");
        }
    }

    @Test
    public void matchNetworkMapsAudienceNetworkPlacementIdsBack() {
        // Only Audience Network placement ids map back to a network; the AdMob unit and unknown
        // ids give null.
        assertEquals(AdNetwork.AUDIENCE_NETWORK_SECONDARY, IDS.matchNetwork("fan-secondary"));
        assertNull(IDS.matchNetwork("admob-unit"));
        assertNull(IDS.matchNetwork("unknown"));
    }
}
