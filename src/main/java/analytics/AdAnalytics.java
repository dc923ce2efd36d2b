package analytics;

import android.os.Bundle;

import com.bridario.core.ICSOpenVPNApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Records that an interstitial was put on screen, as the analytics event "interstitial_shown".
 * Nothing is recorded before the Application has started.
 */
public final class AdAnalytics {
    private AdAnalytics() {
    }

    public static void onInterstitialShown() {
        ICSOpenVPNApplication app = ICSOpenVPNApplication.instance;
        if (app != null)
            FirebaseAnalytics.getInstance(app.getApplicationContext()).logEvent("interstitial_shown", new Bundle());
    }
}
