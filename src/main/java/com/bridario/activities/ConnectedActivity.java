/*
 * Shows the screen for an active VPN connection: country name, big flag, a running connection
 * timer, a native ad and a disconnect button. onStart binds to ExternalOpenVPNService and onStop
 * unbinds; each bind fills the screen from the service's start time and country code. When ads are
 * enabled, a disconnect ad shared through the application object starts loading in onCreate. A
 * main-looper Handler then waits for two things, a disconnect click and the first ad result
 * (loaded, failed or an 8-second timeout). Once it has both, it either shows the ad or stops the
 * VPN and proxy and returns to the main screen.
 */
package com.bridario.activities;

import app.core.AdController;
import app.core.ActivityReadyListener;
import app.core.SimpleAdListener;
import app.core.AdNetworkConfig;
import app.core.CountryCodes;
import app.core.FlagConfig;
import app.core.ProgressDialogHelper;
import app.core.SimpleAdController;
import app.core.StringResources;
import app.core.SysInfo;
import app.core.TimeUtil;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bridario.R;
import com.bridario.api.ExternalOpenVPNService;
import com.bridario.api.IOpenVPNAPIService;
import com.bridario.core.ICSOpenVPNApplication;
import com.bridario.core.ProxyRotator;
import com.bridario.ssl.SSLProxyService;

public class ConnectedActivity extends AppCompatActivity implements SimpleAdListener, Handler.Callback {
    private static final String TAG = ConnectedActivity.class.getSimpleName();

    /**
     * Handler message codes handled in handleMessage; the Handler exists only when adsEnabled is
     * true.
     */
    private static final int MSG_AD_SUCCESS = 0;
    private static final int MSG_DISCONNECT_CLICK = 1;
    private static final int MSG_AD_FAILED = 2;
    private static final int MSG_GO_TO_DISCONNECTED_ACTIVITY = 3;

    /**
     * adLoaded is meaningful only once triedToLoadAd is true, because the first success or failure
     * message fixes both and later ones are ignored.
     */
    private boolean adLoaded;
    private boolean adsEnabled;
    private boolean triedToLoadAd;
    /**
     * Set by MSG_DISCONNECT_CLICK; when both this and triedToLoadAd are true, handleMessage makes
     * the final choice.
     */
    private boolean disconnectClicked;
    private AlertDialog disconnectDialog;
    private ICSOpenVPNApplication vpnApplication;
    private Handler handler;
    protected ImageView bigFlagView;
    protected Chronometer connectionTimer;

    protected boolean hasFlagExtra;
    protected IOpenVPNAPIService apiService;

    private boolean isDestroyed;
    /**
     * True when the activity was opened by the disconnect deep link; the next service bind then
     * presses the disconnect button instead of filling the screen.
     */
    private boolean disconnectRequested;

    private NativeAd nativeAd;

    /**
     * onServiceConnected runs again after every bind in onStart, so it is written to redraw the
     * text, timer and flag each time.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        private void startConnectedPage(String countryCode) {
            startConnectedActivity(countryCode);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected called");
            apiService = IOpenVPNAPIService.Stub.asInterface(service);
            if (apiService == null) {
                Log.e(TAG, "onServiceConnected - mService is null!");
            }
            // callOnClick goes through onDisconnectClicked, so the ad flow still applies when ads
            // are enabled; the rest of the screen setup is skipped.
            if (disconnectRequested) {
                findViewById(R.id.buttonDisconnect).callOnClick();
                return;
            }
            long lastConnectionTime;
            String lastConnectionCountryCode;
            // Any failure here, including a null apiService, falls back to the current time and
            // "un", which gives a timer near zero and the unknown flag.
            try {
                lastConnectionTime = apiService.getConnectionStartTime_APIService();
                lastConnectionCountryCode = apiService.getVpnServerCountryCode_APIService();
                Log.d(TAG, "onServiceConnected: Country Code: " + (lastConnectionCountryCode != null ? lastConnectionCountryCode : "null"));
                Log.d(TAG, "onServiceConnected: lastSuccess: " + lastConnectionTime);
            } catch (Exception e) {
                Log.d(TAG, "onServiceConnected: exception while getting country code and uptime!");
                e.printStackTrace();
                lastConnectionTime = System.currentTimeMillis();
                lastConnectionCountryCode = "un";
            }

            // The service may return null for the country; "un" drops the country part from the
            // text and selects flag_big_un.
            lastConnectionCountryCode = lastConnectionCountryCode != null ? lastConnectionCountryCode : "un";
            String connectText = !lastConnectionCountryCode.equals("un") ?
                    getString(R.string.you_are_now_connected_to, " to: " + CountryCodes.getInstance().getCountryName(lastConnectionCountryCode)) :
                    getString(R.string.you_are_now_connected_to, "");
            TextView countryText = findViewById(R.id.txtConnectedTo);
            if (countryText != null) {
                countryText.setText(connectText);
            }
            // Chronometer counts from an elapsedRealtime base, so the wall-clock start time is
            // shifted by the wall-minus-uptime offset; e.g. wall 1,000,000, uptime 400,000, start
            // 940,000 gives base 340,000, which is 60,000 ms before uptime, so the timer shows
            // 01:00.
            long difference = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            if (connectionTimer != null) {
                connectionTimer.setBase(lastConnectionTime - difference);
                connectionTimer.start();
            }

            bigFlagView = findViewById(R.id.imageViewBigFlag);
            // Drawable names are "flag_big_" plus the lowercased code; a code that CountryCodes
            // rejects uses "un". flagCode is also what the connected page receives.
            String flagCode = CountryCodes.getInstance().isValidCountry(lastConnectionCountryCode) ? lastConnectionCountryCode.toLowerCase() : "un";
            if (bigFlagView != null)
                bigFlagView.setImageResource(getResources().getIdentifier("flag_big_" + flagCode, "drawable", getPackageName()));

            // Opening the connected page is driven by an intent extra and depends on the service's
            // country code, so it happens here rather than in onCreate; the extra is used once,
            // not again at each rebind.
            boolean showAdBeforeDisconnect = getIntent().getBooleanExtra("show_ad_before_disconnect", false);
            if (showAdBeforeDisconnect) {
                getIntent().removeExtra("show_ad_before_disconnect");
                Log.d(TAG, "onServiceConnected: Showing Success web page....");
                runOnUiThread(() -> startConnectedPage(flagCode));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            apiService = null;
            Log.d(TAG, "Service disconnected (mService = null)");
        }
    };

    /**
     * Loads one native ad asynchronously; the listener only logs failures, and a loaded ad goes to
     * showNativeAd, which fills the template view.
     */
    private void loadNativeAds() {
        //  Native ads
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
        builder
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "Native Ad onAdFailedToLoad: " + loadAdError);
                        super.onAdFailedToLoad(loadAdError);
                    }
                })
                .forNativeAd(ad -> {
                    showNativeAd(ad);
                })
                .build();

        AdLoader adLoader = builder.build();
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.d(TAG, "LoadNativeAds: is Test Device: " + adRequest.isTestDevice(this));
        adLoader.loadAd(adRequest);
    }

    /**
     * Path used when ads are disabled: the connection is torn down first, then
     * DisconnectShowAdActivity replaces this one.
     */
    private void openDisconnectAdActivity() {
        stopVpnAndProxy();

        if (disconnectDialog != null && !isFinishing()) disconnectDialog.dismiss();
        startActivity(new Intent(this, DisconnectShowAdActivity.class));
        finish();
    }

    /**
     * Ends the disconnect: stops proxy rotation, VPN and SSL proxy, then returns to the main
     * screen and finishes.
     */
    private void goToServerList() {
        stopVpnAndProxy();
        Log.d(TAG, "goToServerList");
        goToMainActivity();
    }

    /**
     * The controller is stored on the application object, so it outlives this activity and is only
     * rebuilt when null, done or when its last load was 180 or more minutes ago.
     */
    private void initAdController() {
        SimpleAdController adController = vpnApplication.disconnectAdController;

        // Rebuilds when missing, already used, or loaded at least 180 minutes ago; otherwise the
        // existing controller and any ad it holds are reused.
        if (adController == null || adController.isDone() || !TimeUtil.isWithinMinutes(adController.getLastLoadTime(), 180L)) {
            Log.d(TAG, "initAdController: is null/used/loaded 180+ minutes ago, creating");

            String countryCode = SysInfo.getUserCountryCode(this);
            Log.d(TAG, "initAdController: Country code: " + countryCode);

            AdNetworkConfig config = new AdNetworkConfig(countryCode);

            // Each ad unit ID is read from FlagConfig for the user's country; the second slot of
            // AdUnitIds is always empty here.
            String admobPlacementId = FlagConfig.getInstance().getString("disconnect_admob_id", SysInfo.getUserCountryCode(this));
            String primaryPlacementId = FlagConfig.getInstance().getString("disconnect_audience_network_primary_id", SysInfo.getUserCountryCode(this));
            String secondaryPlacementId = FlagConfig.getInstance().getString("disconnect_audience_network_secondary_id", SysInfo.getUserCountryCode(this));
            AdController.AdUnitIds ids = new AdController.AdUnitIds(admobPlacementId, "", primaryPlacementId, secondaryPlacementId);

            Log.d(TAG, "initAdController: admob placement: " + admobPlacementId);
            Log.d(TAG, "initAdController: config: " + config);


            vpnApplication.disconnectAdController = new SimpleAdController(this, ids, config, getApplicationContext());
        } else {
            // A reused controller still points at whatever activity created it, so its callback is
            // redirected here to receive onAdLoaded and onAdDismissed.
            Log.d(TAG, "initAdController: already exists, setting listener");
            adController.setCallback(this);
        }

    }

    /**
     * Keeps the ad so onDestroy can release it; the template view is null-checked, so an ad that
     * arrives when the layout has no template view is kept but not displayed.
     */
    private void showNativeAd(NativeAd ad) {
        this.nativeAd = ad;
        TemplateView templateView = findViewById(R.id.ad_template_connected);
        if (templateView != null) {
            templateView.setNativeAd(ad);
            templateView.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "LoadNativeAds: Ad Loaded");
    }

    /**
     * Posted 8 seconds after a disconnect click; it counts as a failure only if no ad result has
     * been recorded yet.
     */
    private void onAdsTimedOut() {
        Log.d(TAG, "ads timed out, sending MSG_AD_FAILED MESSAGE");
        handler.sendMessage(handler.obtainMessage(MSG_AD_FAILED));
    }

    /**
     * Without ads the disconnect is immediate. With ads, a progress dialog is shown and the final
     * step is left to handleMessage, so a click before or after the ad result both lead to one
     * outcome.
     */
    private void onDisconnectClicked(View view) {
        if (!adsEnabled) openDisconnectAdActivity();
        else {

            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT_CLICK));
            if (disconnectDialog == null) disconnectDialog = ProgressDialogHelper.createProgressDialog(this);
            if (disconnectDialog != null) {
                disconnectDialog.show();
                ProgressDialogHelper.setProgressText(disconnectDialog, getString(R.string.disconnecting));
            }

            // Limits the wait for an ad to 8 seconds; handleMessage removes this callback once it
            // has made its decision.
            handler.postDelayed(() -> {
                onAdsTimedOut();
            }, 8000L);
        }
    }


    /**
     * Opens the configured connected web page only when the "web_connected_activity" flag is set.
     * It tries the system viewer first, then WebViewActivity, and if both throw it only logs.
     */
    private void startConnectedActivity(String countryCode) {
        if (StringResources.getInstance().getBoolean("web_connected_activity")) {
            String url = FirebaseRemoteConfig.getInstance().getString("connected_web_url");
            Log.d(TAG, "startConnectedActivity: url from firebase: " + url);

            if (FirebaseRemoteConfig.getInstance().getBoolean("override_wimi_geo")) {
                Log.d(TAG, "startConnectedActivity: overriding geo_ip");
                Log.d(TAG, "startConnectedActivity: country code=" + countryCode);

                // The two letters of the country code are placed into a fixed template value
                StringBuilder base = new StringBuilder("3uk6ljst6pphwyspawob");
                // countryCode must have at least two characters; for "de" the characters at index
                // 2 and 9 of the template become 'd' and 'e'.
                base.setCharAt(2, countryCode.charAt(0));
                base.setCharAt(9, countryCode.charAt(1));
                // The whole URL, base address included, is lowercased after the query value is
                // added.
                url = (url + "?egahM1ca=" + base.toString()).toLowerCase();
                Log.d(TAG, "startConnectedActivity: final url: " + url);
            }


            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            // startActivity throws when no app handles the VIEW intent, and that exception is what
            // switches to the in-app WebView.
            try {
                Log.d(TAG, "startConnectedActivity: trying to open URL with android system viewer");
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.d(TAG, "startConnectedActivity: android system viewer intent was not resolved, opening in WebView");
                e.printStackTrace();

                try {
                    Intent webIntent = new Intent(this, WebViewActivity.class);
                    webIntent.putExtra("url", url);
                    startActivity(webIntent);

                } catch (Exception exception) {
                    Log.d(TAG, "startConnectedActivity: Webview Failed, showing internal activity");
                    exception.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAllFailed() {
        // After a result was recorded this message is ignored, so a late failure does not trigger
        // a second navigation.
        handler.sendMessage(handler.obtainMessage(MSG_AD_FAILED));
    }

    /**
     * Called after the disconnect ad closes; disconnecting is delayed until then so the ad is
     * shown over a live connection.
     */
    @Override
    public void onAdDismissed() {
        goToServerList();
    }

    /**
     * Returns true for the four known codes and false for any other. After each state change, the
     * disconnect decision is taken only when both a click and an ad result are recorded.
     */
    @Override
    public boolean handleMessage(Message message) {
        Log.d(TAG, "handleMessage: MSG: " + message.what + " triedToLoadAd: " + triedToLoadAd + " adLoaded: " + adLoaded + " disconnectClicked: " + disconnectClicked);
        switch (message.what) {
            case MSG_AD_SUCCESS: {
                // Only the first ad outcome counts, whether it is a success, a failure, or the
                // timeout, so a late result cannot reverse it.
                if (triedToLoadAd) return true;
                else {
                    triedToLoadAd = true;
                    adLoaded = true;
                }
                break;
            }
            case MSG_AD_FAILED: {
                if (triedToLoadAd) return true;
                else {
                    triedToLoadAd = true;
                    adLoaded = false;
                }
                break;
            }
            case MSG_DISCONNECT_CLICK: {
                disconnectClicked = true;
                break;
            }
            // Leaves for the main screen without changing the ad state or stopping the VPN.
            case MSG_GO_TO_DISCONNECTED_ACTIVITY: {
                goToMainActivity();
                return true;
            }
            default:
                return false;
        }
        // A click with no result yet, or a result with no click yet, just waits; the second of the
        // two events triggers the decision.
        if (disconnectClicked) {
            Log.d(TAG, "handleMessage: disconnect was clicked = true");
            if (triedToLoadAd) {
                // Clears the pending 8-second timeout and any queued messages, so nothing fires
                // after the decision.
                handler.removeCallbacksAndMessages(null);
                if (adLoaded) {
                    Log.d(TAG, "handleMessage: ad loaded showing.");
                    // On success the ad is shown, and onAdDismissed then stops the VPN and leaves for
                    // the main screen.
                    ActivityReadyListener activityReadyListener = vpnApplication.disconnectAdController.getLoadedAd();
                    if (activityReadyListener != null)
                        activityReadyListener.onActivityAvailable(this);
                } else {
                    Log.d(TAG, "handleMessage: ad not loaded, disconnecting");
                    goToServerList();
                }
            }
        }
        return true;
    }

    @Override
    public void onAdLoaded() {
        handler.sendMessage(handler.obtainMessage(MSG_AD_SUCCESS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNativeAds();
        isDestroyed = false;
        Log.d(TAG, "onCreate: isdestroyed = false");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        disconnectRequested = false;
        Intent intent = getIntent();
        // A disconnect request needs both an action and data equal to the disconnect URI, compared
        // case-insensitively.
        if (intent.getAction() != null) {
            Uri data = intent.getData();
            if (data != null && data.toString().toLowerCase().equals("unseenvpn://disconnect"))
                disconnectRequested = true;
        }

        // vpnApplication and the Handler are set only in this branch, so code that uses them is
        // reachable only when adsEnabled is true.
        adsEnabled = FlagConfig.getInstance().showAdsWhileConnected(SysInfo.getUserCountryCode(this), false);
        if (adsEnabled) {
            vpnApplication = (ICSOpenVPNApplication) getApplication();
            handler = new Handler(Looper.getMainLooper(), this);
            initAdController();

            // initAdController has just made sure the controller exists, so this call does not see
            // null.
            vpnApplication.disconnectAdController.startLoadAd();
        }

        hasFlagExtra = false;
        setContentView(R.layout.activity_connected);

        TextView txtLink = findViewById(R.id.txtLink);
        if (txtLink != null)
            txtLink.setMovementMethod(LinkMovementMethod.getInstance());

        connectionTimer = findViewById(R.id.chronometer);

        // The extra is used directly as a drawable name; an unknown name gives id 0 and the
        // unknown flag. Any exception, such as a missing image view, is only printed.
        String flagExtra = getIntent().getStringExtra("flag");
        if (flagExtra != null && !flagExtra.isEmpty()) {
            bigFlagView = findViewById(R.id.imageViewBigFlag);
            try {
                int resId = getResources().getIdentifier(flagExtra, "drawable", getPackageName());
                if (resId != 0)
                    bigFlagView.setImageResource(resId);
                else
                    bigFlagView.setImageResource(getResources().getIdentifier("flag_big_un", "drawable", getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            hasFlagExtra = true;
        }

        // The listener is attached last, after the layout and timer are set up.
        findViewById(R.id.buttonDisconnect).setOnClickListener(this::onDisconnectClicked);
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        Log.d(TAG, "onDestroy: isDestroyed = true");
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        boolean success = bindService(new Intent(this, ExternalOpenVPNService.class),
                serviceConnection, BIND_AUTO_CREATE);
        if (!success)
            Log.d(TAG, "onStart - bindService failed!");
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindService(serviceConnection);
    }

    private void stopVpnAndProxy() {
        // All steps share one try block: if an earlier step throws, the later steps are skipped.
        // apiService is null until the service is bound.
        try {
            ProxyRotator.getInstance().stopRotation();
            if (apiService != null) apiService.disconnect();
            stopService(new Intent(this, SSLProxyService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog before leaving so it is not left attached to a finished
     * activity; "background_download" is set to false for the main screen.
     */
    private void goToMainActivity() {
        if (disconnectDialog != null && !isFinishing()) disconnectDialog.dismiss();
        Intent intent = new Intent(this, MainActivityNavDrawer.class);
        intent.putExtra("background_download", false);
        startActivity(intent);
        finish();
    }
}
