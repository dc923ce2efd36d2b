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
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridario.R;
import com.bridario.activities.ConnectedActivity;
import com.bridario.activities.MainActivityNavDrawer;
import com.bridario.api.ExternalOpenVPNService;
import com.bridario.api.IOpenVPNAPIService;
import com.bridario.core.ICSOpenVPNApplication;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AdNetworkConfig.AdNetwork;
import app.dialog.ConfirmDialog;
import app.dialog.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final AdController.AdUnitIds IDS = new AdController.AdUnitIds("admob-unit", "", "fan-primary", "fan-secondary");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /** Records what the ad controllers report, in order. */
    private class Events implements AdListener2, AdCallback {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdShown() { events.add("shown"); }
        public void onAdClosed() { events.add("all failed"); }
        public void onAdClicked() { events.add("all failed"); }
        public void onAdDismissed() { events.add("dismissed"); }
    }

    @Before
    public void setUp() {
        StringResources.getInstance();
        SysInfo.storeCountryCode(app, "ir"); // ads while connected are on for "ir" by default
        IOpenVPNAPIService api = new IOpenVPNAPIService.Stub() {
            public long getConnectionStartTime_APIService() { return System.currentTimeMillis(); }
            public String getVpnServerCountryCode_APIService() { return "ir"; }
            public void disconnect() { events.add("vpn stopped"); }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExternalOpenVPNService.class),
                new ComponentName(app, ExternalOpenVPNService.class), api.asBinder());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectedActivity connectedScreen() {
        ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, new Intent(app, ConnectedActivity.class)).setup().get();
        idle();
        return screen;
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void disconnectWhenEveryNetworkFailedShowsProgressThenLeavesWithoutAnAd() {
        ConnectedActivity screen = connectedScreen(); // the remote-config ad ids are empty
        assertNotNull(((ICSOpenVPNApplication) app).c);
        screen.findViewById(R.id.buttonDisconnect).performClick();
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        assertEquals(app.getString(R.string.disconnecting), progress.getText().toString());

        idle();
        assertEquals(List.of("vpn stopped"), events);
        assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
    }

    @Test
    public void reusedDisconnectAdIsShownAndItsDismissalLeavesForTheServerList() {
        SimpleAdController loadedEarlier = new SimpleAdController(new Events(), IDS, new AdNetworkConfig("ir"), app);
        loadedEarlier.startLoadAd();
        idle();
        ((ICSOpenVPNApplication) app).c = loadedEarlier;

        ConnectedActivity screen = connectedScreen();
        screen.findViewById(R.id.buttonDisconnect).performClick();
        idle();
        assertEquals(List.of("loaded", "vpn stopped"), events);
        assertEquals(MainActivityNavDrawer.class.getName(), nextScreen(screen));
    }

    @Test
    public void nativeAdFillsTheConnectedScreen() {
        ViewGroup template = connectedScreen().findViewById(R.id.ad_template_connected);
        assertEquals(View.VISIBLE, template.getVisibility());
        assertTrue(template.getChildCount() > 0);
    }

    @Test
    public void exitAndConfirmDialogsShowTheirTextButtonsAndAd() {
        ExitDialog exit = new ExitDialog(activity, null);
        exit.show();
        assertEquals("Do you want to exit the app?", ((TextView) exit.findViewById(R.id.txtDialogText)).getText().toString());
        assertEquals(View.GONE, exit.findViewById(R.id.ad_template).getVisibility());
        exit.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog confirm = new ConfirmDialog(host, new NativeAd(), "Title", "", "Go", v -> events.add("yes"), null, null);
        confirm.show();
        assertEquals(View.GONE, confirm.findViewById(R.id.txtDialogText).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_no).getVisibility());
        ViewGroup ad = confirm.findViewById(R.id.ad_template);
        assertTrue(ad.getVisibility() == View.VISIBLE && ad.getChildCount() > 0);
        confirm.findViewById(R.id.btn_yes).performClick();
        assertEquals(List.of("yes"), events);
        assertFalse(confirm.isShowing());
    }

    @Test
    public void splashInterstitialLoadsShowsAndReportsDismissed() {
        InterstitialAdController controller = new InterstitialAdController(activity, new Events(), null,
                new AdNetworkConfig("ir"), IDS, new Handler(Looper.getMainLooper()));
        controller.destroy(); // starts loading
        idle();
        assertEquals(List.of("loaded"), events);

        assertTrue(controller.show2(activity));
        idle();
        assertEquals(List.of("loaded", "dismissed"), events);
    }

    @Test
    public void networkPriorityIsTheCountrysAdconfig2Order() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "adconfig2_zz", "admob, audience_network_secondary", "adconfig2_un", "audience_network_secondary"));
        try {
            assertArrayEquals(new AdNetwork[]{AdNetwork.ADMOB, AdNetwork.AUDIENCE_NETWORK_SECONDARY}, new AdNetworkConfig("zz").getNetworks());
            assertArrayEquals(new AdNetwork[]{AdNetwork.AUDIENCE_NETWORK_SECONDARY}, new AdNetworkConfig("ir").getNetworks());
        } finally {
            // Puts StringResources' own defaults back for the tests that follow.
            Method setDefaults = StringResources.class.getDeclaredMethod("setDefaults");
            setDefaults.setAccessible(true);
            setDefaults.invoke(StringResources.getInstance());
        }
    }

    @Test
    public void disconnectGivesUpWaitingForAdsAfterEightSeconds() {
        System.setProperty("ads.standin.delay.ms", "60000"); // networks that do not answer in time
        try {
            ConnectedActivity screen = connectedScreen();
            screen.findViewById(R.id.buttonDisconnect).performClick();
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
        assertEquals(AdNetwork.AUDIENCE_NETWORK_SECONDARY, IDS.matchNetwork("fan-secondary"));
        assertNull(IDS.matchNetwork("admob-unit"));
        assertNull(IDS.matchNetwork("unknown"));
    }
}
