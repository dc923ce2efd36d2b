/*
 * Runs the launch screen. On create it records carrier and country details and checks whether the
 * VPN service is already running; if it is, it goes straight to ConnectedActivity. Otherwise it
 * checks connectivity, requests the remote config, and then continues exactly once: it starts
 * loading interstitial ads and begins a background server-list download. Button clicks store a
 * NextAction in pendingAction. The ad callbacks combine that choice with adState, so navigation
 * happens only after the user has chosen and the ad has either been dismissed or failed. The
 * download id goes to the next screen through the launch intent.
 */
package com.bridario.activities;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.AdCallback;
import app.core.AdController;
import app.core.AdNetworkConfig;
import app.core.CarrierInfo;
import app.core.CipherUtils;
import app.core.DownloadFailLogger;
import app.core.DownloadManager;
import app.core.FileDownloader;
import app.core.FlagConfig;
import app.core.InterstitialAdController;
import app.core.MainServerManager;
import app.core.ProxyServer;
import app.core.StringResources;
import app.core.SysInfo;
import com.bridario.R;
import com.bridario.core.LogSystem;
import com.bridario.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends AppCompatActivity implements AdCallback {

    private static String TAG = "SplashScr";
    /**
     * Static, so the id outlives this instance. launchActivity puts it in the
     * MainActivityNavDrawer intent, so it is still 0 if navigation happens before
     * enableControlsAndContinue has run.
     */
    private static Long downloadId = 0L;
    /**
     * Set true in onCreate and false in onDestroy. enableControlsAndContinue checks it before
     * touching buttons because it may run late, from a listener or a delayed callback.
     */
    private static boolean activityAlive = false;
    InterstitialAdController adController;
    boolean fromDisconnect = false;
    private Handler handler;
    private ImageButton showServersButton;
    private Button quickConnectButton;
    private FirebaseAnalytics analytics;
    /**
     * Lets only the first caller of enableControlsAndContinue do the work. onInternetDetected
     * resets it.
     */
    private boolean continued;
    private SMultiWindow multiWindow = null;
    private boolean multiWindowSupported = false;
    /**
     * WAIT until a button reaches requestNextAction. The ad callbacks navigate only when it is not
     * WAIT.
     */
    private NextAction pendingAction;
    /**
     * NOT_LOADED at creation, LOADED after onAdLoaded, FAILED after onAllFailed.
     */
    private AdController.AdState adState;
    private Button sendLogsButton;
    /**
     * Computed once in onCreate. When true, onAdDismissed always opens ConnectedActivity, whatever
     * pendingAction is.
     */
    private boolean serviceRunning = false;
    private OnCompleteListener<Boolean> fetchListener =
            new ConfigFetchListener(this);
    private LogSystem.StateListener statusListener =
            new ConnectionStatusListener(this);
    ProgressDialog progressDialog;
    /**
     * Keeps the no_network event to one per instance, even if the dialog is shown again.
     */
    private boolean noNetworkLogged = false;
    boolean waitForConfig;
    private ObjectAnimator animator = null;
    Runnable configTimeoutCallback;
    private String countryCode;

    private void dismissProgress() {
        // A failing dismiss is only printed, so onDestroy still finishes its cleanup.
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*called from either the firebase config listener, or the timeout, whichever comes first*/
    final synchronized void enableControlsAndContinue() {

        if (continued) {
            Log.d(TAG, "enableControlsAndContinue: already called, not executing");
            return;
        }
        Log.d(TAG, "enableControlsAndContinue: first call");
        continued = true;
        // Cancelling the pending timeout stops it from firing later. Even if it did fire, the
        // continued check above would make it return at once.
        if (configTimeoutCallback != null) {
            Log.d(TAG, "enableControlsAndContinue: removing config timeout callback");
            handler.removeCallbacks(configTimeoutCallback);
        }

        // The ad controller is built only here, after the country code is known. If continuation
        // never happens, adController stays null, which is why onDestroy checks it.
        createAdController();
        Log.d(TAG, "enableControlsAndContinue: startLoadAd()");
        adController.startLoading();

        /*get the servers and pass it on*/
        FileDownloader.ProxyRegistry.getInstance().addProxies(StringResources.getInstance().getJsonProxies());
        // Empty list means the download goes out without proxies unless use_proxy_for_downloads is
        // true for this country.
        List<ProxyServer> proxyList = new ArrayList<ProxyServer>();
        /*if we're downloading through proxies*/
        if (FlagConfig.getInstance().getFlag("use_proxy_for_downloads", false, countryCode))
            proxyList = FileDownloader.ProxyRegistry.getInstance().getProxies();

        // The remote value is decrypted with the default key and appended to main server URL index
        // 0 to form the download address.
        String urlPath = CipherUtils.decryptWithDefaultKey(FirebaseRemoteConfig.getInstance().getString("url_path_proxy"));
        String url = MainServerManager.getInstance().getMainServerUrl(0) + urlPath;
        downloadId = DownloadManager.getInstance().startDownload(url, new DownloadFailLogger("srv_bg", getApplicationContext()), proxyList);
        // In the disconnected layout setupButtons never runs, so both button fields stay null;
        // hence the null checks.
        if (activityAlive) {
            if (showServersButton != null)
                showServersButton.setEnabled(true);
            if (quickConnectButton != null)
                quickConnectButton.setEnabled(true);
        }
    }

    private void onInternetDetected() {

        // Reset before the fetch starts, so the next listener or timeout call performs the
        // continuation.
        continued = false;
        StringResources.getInstance().init(getApplication());
        StringResources.getInstance().fetchConfig(fetchListener);

        /*optionally wait for the remote config before continuing*/
        waitForConfig = FlagConfig.getInstance().getFlag("wait_for_config", false, countryCode);
        // When waiting, a progress dialog covers the screen and a ConfigTimeoutRunnable is
        // scheduled. Whichever of it and the fetch listener runs first continues. Otherwise the
        // code continues without waiting for the fetch.
        if (waitForConfig) {
            // Example: a remote value of 3000 schedules the timeout about 3 seconds after posting.
            long timeout = FirebaseRemoteConfig.getInstance().getLong("wait_for_config_timeout_ms");
            Log.d(TAG, "onInternetDetected: wait for config is true, timeout = " + timeout + "ms");
            progressDialog = ProgressDialog.show(SplashScreenActivity.this,
                    "Please Wait..", "getting latest settings...", true);
            configTimeoutCallback = new ConfigTimeoutRunnable(this);
            handler.postDelayed(configTimeoutCallback, timeout);
        } else {
            Log.d(TAG, "onInternetDetected: wait for config is false, continue");
            enableControlsAndContinue();
        }
    }

    private void setupButtons() {
        quickConnectButton = findViewById(R.id.btn_quick_connect);
        quickConnectButton.setOnClickListener(new QuickConnectClickListener(this));

        showServersButton = findViewById(R.id.btn_show_servers);
        showServersButton.setOnClickListener(new ShowServersClickListener(this));

        /*the send logs button is only shown for the configured debug version code*/
        int versionCode = SysInfo.getVersionCode(this);
        // The remote long is cast to int and compared with this build's version code. For example,
        // a remote value of 57 enables the button only in build 57; other builds leave
        // sendLogsButton null.
        if (versionCode == (int) FirebaseRemoteConfig.getInstance().getLong("version_code_debug_features")) {
            sendLogsButton = findViewById(R.id.btnSendLogs);
            sendLogsButton.setOnClickListener(new SendLogsClickListener(this));
            sendLogsButton.setVisibility(View.VISIBLE);
            sendLogsButton.setEnabled(true);
        }
    }

    @Override
    public synchronized void onAdLoaded() {
        Log.d(TAG, "onAdLoaded: ");

        // If the user has already chosen, the ad is shown now. Otherwise requestNextAction shows
        // it when a button is pressed.
        adState = AdController.AdState.LOADED;
        if (pendingAction != NextAction.WAIT)
            adController.show(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("oncreate_splash", null);
        activityAlive = true;

        // Any exception while setting up Samsung multi-window support simply marks it unsupported.
        try {
            multiWindow = new SMultiWindow();
            multiWindow.initialize(SplashScreenActivity.this);
            multiWindowSupported = true;
        } catch (Exception e) {
            multiWindowSupported = false;
        }
        pendingAction = NextAction.WAIT;
        adState = AdController.AdState.NOT_LOADED;

        String countryID = CarrierInfo.getInstance().get(CarrierInfo.SettingKey.ID, this);
        String carrierName = CarrierInfo.getInstance().get(CarrierInfo.SettingKey.NAME, this);

        CarrierInfo.getInstance().setCurrentCountry(countryID);
        CarrierInfo.getInstance().setCarrierName(carrierName);

        // The carrier-change result is only logged.
        if (SysInfo.checkCarrierChange(getApplicationContext(), countryID)) {
            Log.d(TAG, "onCreate: cchng detected");
        }
        countryCode = SysInfo.getUserCountryCode(SplashScreenActivity.this);
        super.onCreate(savedInstanceState);
        handler = new Handler();

        Log.d(TAG, "onCreate: Current thread is: " + Thread.currentThread().getId());

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        AppBrain.init(this);
        // Registered here and removed in onDestroy.
        LogSystem.addStateListener(statusListener);
        /*find out if the service is running or not; if it is running we skip loading ads
         * and just switch to the connected activity*/
        serviceRunning = isServiceRunning(OpenVPNService.class);

        // The disconnected extra selects a layout with just a continue button, and setupButtons is
        // skipped.
        this.fromDisconnect = getIntent().getBooleanExtra("disconnected", false);
        if (fromDisconnect) {
            setContentView(R.layout.activity_main_ad_display_disconnected);
            Button disconnectDismiss = findViewById(R.id.buttonContinueAfterDisconnect);
            disconnectDismiss.setOnClickListener(new ContinueAfterDisconnectListener(this)
            );
        } else {
            setContentView(R.layout.activity_main_ad_display);
            setupButtons();
        }

        // With the service running, the network check, ads and download are all skipped, and this
        // screen finishes in favour of ConnectedActivity.
        if (!serviceRunning)
            checkNetworkThenStart();
        else
            navigateTo(ConnectedActivity.class);

    }

    @Override
    protected void onDestroy() {
        Log.i("SplashScreenActivity", "onDestroy");
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ondestroy_splash", null);

        Log.d(TAG, "onDestroy: calling adController.destroyAll()");
        if (adController != null) {
            adController.destroyAll();
        }
        LogSystem.removeStateListener(statusListener);
        // Cancels any pending config timeout so it cannot run after destruction.
        if (configTimeoutCallback != null)
            handler.removeCallbacks(configTimeoutCallback);

        dismissProgress();

        activityAlive = false;

        super.onDestroy();
    }

    final void checkNetworkThenStart() {
        // With no network, a dialog offers retry and quit through separate listener classes.
        if (isNetworkConnected()) {
            onInternetDetected();
        } else {
            if (!noNetworkLogged) {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("no_network", null);
                noNetworkLogged = true;
            }

            AlertDialog.Builder noInternetBuilder =
                    new AlertDialog.Builder(SplashScreenActivity.this);
            noInternetBuilder.setMessage(getString(R.string.no_internet_dialog_msg));
            noInternetBuilder.setTitle(getString(R.string.no_internet_dialog_title));
            noInternetBuilder.setPositiveButton(getString(R.string.retry_button), new RetryClickListener(this));
            noInternetBuilder.setNegativeButton(getString(R.string.quit_button), new QuitClickListener(this));
            noInternetBuilder.create().show();
        }
    }

    private void createAdController() {

        Log.d(TAG, "createAdController: Country code: " + countryCode);

        AdNetworkConfig countryConfig = new AdNetworkConfig(countryCode);

        AdController.AdUnitIds defaultAdConfig =
                new AdController.AdUnitIds("YOUR_ADMOB_AD_UNIT_ID",
                        "YOUR_AD_NETWORK_APP_ID",
                        "YOUR_FACEBOOK_PLACEMENT_ID_1",
                        "YOUR_FACEBOOK_PLACEMENT_ID_2");

        // This activity is passed both as context and as the AdCallback. The handler is shared
        // with the config timeout.
        adController = new InterstitialAdController(SplashScreenActivity.this,
                SplashScreenActivity.this, null, countryConfig, defaultAdConfig, handler);

    }

    /*after the ad is shown and dismissed, we go to the next activity*/
    @Override
    public void onAdDismissed() {
        Log.d(TAG,"onInterstitialDismissed called");
        // Also reached from onAllFailed and from requestNextAction when ads failed. With
        // pendingAction WAIT, nothing happens.
        if (!serviceRunning) {
            // SHOW_SERVERS launches with quick_connect false, and QUICK_CONNECT with true; both
            // open MainActivityNavDrawer.
            if (pendingAction == NextAction.SHOW_SERVERS)
                navigateTo(MainActivityNavDrawer.class);
            else if (pendingAction == NextAction.QUICK_CONNECT)
                launchActivity(MainActivityNavDrawer.class, true);
        } else {
            Log.d(TAG,"Facebook onInterstitialDismissed - starting connected activity (service running)");
            navigateTo(ConnectedActivity.class);
        }
    }

    public boolean isNetworkConnected() {
        // A null service or no active network gives false.
        ConnectivityManager cmanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cmanager != null) {
            info = cmanager.getActiveNetworkInfo();
        }
        return info != null && info.isConnected();
    }

    /**
     * Synchronized with the ad callbacks so adState and pendingAction are read together. It shows
     * a loading dialog and stores the action. If the ad is LOADED it is shown; if FAILED the code
     * proceeds directly. If NOT_LOADED, onAdLoaded or onAllFailed acts on the stored action later.
     */
    synchronized void requestNextAction(NextAction action) {
        progressDialog = ProgressDialog.show(SplashScreenActivity.this,
                "Loading...", "Please Wait", true);
        pendingAction = action;
        if (adState == AdController.AdState.LOADED)
            adController.show(this);
        else if (adState == AdController.AdState.FAILED)
            onAdDismissed();
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Integer.MAX_VALUE avoids capping the list. Services are matched by class name.
                // Any exception is logged to Crashlytics and treated as not running.
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo service : services) {
                        if (serviceClass.getName().equals(service.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    void navigateTo(final Class<? extends AppCompatActivity>
                                    activityToStart) {
        launchActivity(activityToStart, false);
    }

    @Override
    public synchronized void onAllFailed() {
        Log.d(TAG, "onAllFailed: destroy ads and go to next activity");
        // Loading stops and ads are released. The code proceeds now only if the user has already
        // chosen; otherwise requestNextAction sees FAILED later.
        adState = AdController.AdState.FAILED;

        adController.stopLoading();
        adController.destroyAll();

        if (pendingAction != NextAction.WAIT)
            onAdDismissed();
    }

    private void launchActivity(Class<? extends AppCompatActivity> activityToStart,
                                boolean quickConnect) {
        // The download_id and quick_connect extras are added only for MainActivityNavDrawer.
        // finish removes the splash screen, so Back does not return to it.
        Intent intent = new Intent(SplashScreenActivity.this, activityToStart);
        if (activityToStart == MainActivityNavDrawer.class) {
            intent.putExtra("download_id", downloadId);
            intent.putExtra("quick_connect", quickConnect);
        }
        startActivity(intent);
        finish();
    }

    /**
     * WAIT means no button has been pressed yet; the other two values select how
     * MainActivityNavDrawer is launched.
     */
    enum NextAction {
        WAIT,
        SHOW_SERVERS,
        QUICK_CONNECT
    }

}
