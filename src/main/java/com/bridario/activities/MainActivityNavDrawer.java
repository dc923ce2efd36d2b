package com.bridario.activities;

import app.dialog.ExitDialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bridario.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.bridario.fragments.MainFragment;
import com.bridario.fragments.NavigationDrawerFragment;

/**
 * The main screen: the server list (MainFragment) beside the navigation drawer. Takes the extras
 * download_id and quick_connect from the splash screen and background_download from
 * ConnectedActivity.
 */
public class MainActivityNavDrawer extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = "MainActivityNavDrawer";
    static final String PRIVACY_POLICY_URL = "https://bridario.example/privacy";
    static final String TERMS_OF_SERVICE_URL = "https://bridario.example/terms";

    private NavigationDrawerFragment drawerFragment;
    // The exit dialog's native ad, once loaded.
    private NativeAd exitAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav_drawer);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));
        showServerList();
        new AdLoader.Builder(this, ExitDialog.adUnitId).forNativeAd(ad -> exitAd = ad).build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onNavigationDrawerItemSelected(int index) {
        switch (NavigationDrawerFragment.DrawerItem.values()[index]) {
            case SERVERLIST:
                showServerList();
                break;
            case PRIVACYPOLICY:
                openPage(PRIVACY_POLICY_URL);
                break;
            case TOS:
                openPage(TERMS_OF_SERVICE_URL);
                break;
            case MOREAPPS:
                // The market scheme opens the store app; without one the web store page opens.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    openPage("http://play.google.com/store/apps/details?id=" + getPackageName());
                }
                break;
            case BUG_REPORT:
                startActivity(new Intent(this, BugReportActivity.class));
                break;
        }
    }

    /**
     * Shows MainFragment unless it is already there (also after a restore). background_download
     * false (from ConnectedActivity) means there is no splash download to take over.
     */
    private void showServerList() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment) return;
        Intent intent = getIntent();
        Bundle args = new Bundle();
        if (intent.getBooleanExtra("background_download", true))
            args.putLong("download_id", intent.getLongExtra("download_id", -1));
        args.putBoolean("quick_connect", intent.getBooleanExtra("quick_connect", false));
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void openPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "openPage: no viewer for " + url + ", opening in WebView");
            startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            // Yes finishes this activity, No only closes the dialog.
            new ExitDialog(this, exitAd).show();
        }
    }
}
