/*
 * Wraps one FirebaseRemoteConfig instance. The constructor sets a one-hour minimum fetch interval
 * and registers local defaults, the getters read the active values, and fetchConfig fetches and
 * activates new values and records when that succeeded. Typed helpers build lists from numbered
 * keys (prefix0, prefix1, ...) and turn entries into proxies, connection states and a connect
 * mode, while per-country values come from FlagConfig. init must supply a context before
 * fetchConfig is called, because fetchConfig reads preferences through it.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.bridario.fragments.MainFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StringResources {

    private static StringResources instance = null;
    /**
     * Stays null until init. fetchConfig dereferences it for the preferences lookup, and its
     * callback skips saving the timestamp while it is null.
     */
    private Context context = null;

    private final FirebaseRemoteConfig remoteConfig;

    /**
     * Both the settings call and the defaults call are asynchronous, and neither task is awaited
     * here.
     */
    private StringResources() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        setDefaults();
    }

    public static StringResources getInstance() {
        if (instance == null) {
            instance = new StringResources();
        }
        return instance;
    }

    /**
     * Defaults apply to any key that has no fetched value. They are stored with their Java types
     * (Boolean, Integer, Double, Long, String), and Remote Config's typed getters convert between
     * them, so getBoolean on a key holding the string "false" still returns false.
     */
    private void setDefaults() {
        HashMap<String, Object> defaults = new HashMap<>();

        // Registers v4_server0 upward, one key per array slot, so getStringList("v4_server") reads
        // them back in order.
        for (int i = 0; i < v4Servers.length; ++i) defaults.put("v4_server" + i, v4Servers[i]);
        defaults.put("web_connected_activity", true);
        defaults.put("vpnlogonstate", "GET_CONFIG");
        defaults.put("ostate0", "CONNECTED|SUCCESS");
        defaults.put("ostate1", "AUTH_FAILED");
        defaults.put("ostate2", "USER_VPN_PERMISSION_CANCELLED");
        defaults.put("uae_carrier0", "");
        defaults.put("uae_carrier1", "");
        defaults.put("uae_carrier2", "");
        defaults.put("uae_carrier3", "");
        defaults.put("uae_carrier4", "");
        defaults.put("uae_carrier5", "");
        defaults.put("disable_feedback_popup", false);
        defaults.put("disable_fake_ip", false);
        defaults.put("show_uae_message", false);
        defaults.put("vpp", 443);
        defaults.put("send_conf_failure", false);
        defaults.put("send_list_failure", false);
        defaults.put("use_original_uae_carrier", true);
        defaults.put("wait_for_ping_result_un", false);
        defaults.put("ping_packet_size", 5000);
        defaults.put("ping_interval", 0.2);
        defaults.put("pingCount", 10);
        defaults.put("ping_packet_loss_threshold_percent", 50);
        defaults.put("ping_ip_address", "10.10.0.2");
        defaults.put("proxy_connect_retry_secs", 13);
        defaults.put("rotate_proxy", "ae,tm,az");
        defaults.put("rotate_proxy_un", "false");
        defaults.put("rotate_proxy_az", "true");
        defaults.put("sni_default", "ip");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "www.google.ae");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "www.google.ae");
        defaults.put("client_cert_default", "false");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "false");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "false");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "");
        defaults.put(CipherUtils.decryptWithDefaultKey(""), "false");

        defaults.put(CipherUtils.decryptWithDefaultKey(""), "");
        defaults.put("json_url_proxy", "");
        defaults.put("url_path_proxy_v3", "/");
        defaults.put("json_encryption_v3", "true");
        defaults.put("config_server_url", "");
        defaults.put("use_proxy_for_downloads_un", "false");
        defaults.put("use_proxy_for_downloads_az", "true");
        defaults.put("use_proxy_for_downloads", "tm,ae,az");
        defaults.put("wait_for_config_un", "false");
        defaults.put("wait_for_config", "tm");
        defaults.put("wait_for_config_timeout_ms", 5000L);
        defaults.put("proxy_download_direct_first_un", "true");
        // getJsonProxies reads json_proxy0 through json_proxy4 in order and stops at the first
        // empty one.
        defaults.put("json_proxy0", CipherUtils.decryptWithDefaultKey(""));
        defaults.put("json_proxy1", CipherUtils.decryptWithDefaultKey(""));
        defaults.put("json_proxy2", CipherUtils.decryptWithDefaultKey(""));
        defaults.put("json_proxy3", CipherUtils.decryptWithDefaultKey(""));
        defaults.put("json_proxy4", CipherUtils.decryptWithDefaultKey(""));
        defaults.put("connected_web_url", "https://ipcheck.example/app?utm_source=app&utm_medium=android&utm_campaign=brand");
        defaults.put("override_wimi_geo", "false");

        defaults.put("first_connect_type_un", "ssl");
        defaults.put("show_beta_signup_option_un", "false");
        defaults.put("ad_load_method_un", "parallel");
        defaults.put("launcher_screen_type_un", "menu");


        // Ad network IDs
        defaults.put("menu_audience_network_primary_id_un", "");
        defaults.put("menu_audience_network_secondary_id_un", "");
        defaults.put("menu_admob_id_un", "");

        defaults.put("loading_audience_network_primary_id_un", "");
        defaults.put("loading_audience_network_secondary_id_un", "");
        defaults.put("loading_admob_id_un", "");

        defaults.put("beforeconnect_audience_network_primary_id_un", "");
        defaults.put("beforeconnect_audience_network_secondary_id_un", "");
        defaults.put("beforeconnect_admob_id_un", "");
        defaults.put("beforeconnect_admob_id_ir", "");

        defaults.put("banner_audience_network_primary_id_un", "");
        defaults.put("banner_admob_id_un", "");

        defaults.put("disconnect_audience_network_primary_id_un", "");
        defaults.put("disconnect_audience_network_secondary_id_un", "");
        defaults.put("disconnect_admob_id_un", "");
        defaults.put("disconnect_admob_id_ir", "");


        // 36,000,000 ms is 10 hours.
        defaults.put("ptr_cache_time_ms_un", 36000000);
        // 6000 ms is 6 seconds.
        defaults.put("ptr_lookup_timeout_ms_un", 6000);
        defaults.put("show_ads_while_connected_un", false);
        defaults.put("show_ads_while_connected_ir", true);
        remoteConfig.setDefaultsAsync(defaults);
    }

    /**
     * Reads the adconfig2 value for the given country from FlagConfig and returns it unchanged,
     * logging both the input and the result.
     */
    String getAdNetworkConfigString(String countryCode) {
        Log.d("LclConf", "getAdNetworkConfigString: Country code: " + countryCode);
        String configString =  FlagConfig.getInstance().getString("adconfig2",  countryCode);

        Log.d("LclConf", "getAdNetworkConfigString: Config String: " + configString);
        return configString;
    }

    /**
     * Uses Remote Config's boolean conversion, so a key with neither a fetched value nor a default
     * gives false.
     */
    public boolean getBoolean(String key) {
        return remoteConfig.getBoolean(key);
    }

    public List<String> getStringList(String prefix) {
        return getStringListFrom(prefix, 0);
    }

    /**
     * Reads prefix+start, prefix+start+1 and so on, stopping at the first missing or empty value,
     * which is not added. With the defaults, ostate0 to ostate2 are set and ostate3 is not, so
     * getStringListFrom("ostate", 0) returns three entries. A gap in the numbering hides every key
     * after it.
     */
    public List<String> getStringListFrom(String prefix, int start) {
        String str;
        int i = start;
        List<String> list = new ArrayList<>();

        do {
            str = remoteConfig.getString(prefix + i);
            if (str != null && !str.isEmpty()) list.add(str);
            i++;
        } while (str != null && !str.isEmpty());

        return list;
    }

    /**
     * Compares the FlagConfig value in lower case: "openvpn_only" gives OPENVPN_ONLY, "proxy"
     * gives PROXY, and anything else, including an empty value, gives SSL.
     */
    public MainFragment.ConnectMode getFirstConnectType(String countryCode) {
        String value =  FlagConfig.getInstance().getString("first_connect_type", countryCode);
        if (value.toLowerCase().equals("openvpn_only")) return MainFragment.ConnectMode.OPENVPN_ONLY;
        else if (value.toLowerCase().equals("proxy")) return MainFragment.ConnectMode.PROXY;
        else return MainFragment.ConnectMode.SSL;
    }

    /**
     * Parses each non-empty json_proxyN string with ProxyServer.parse and keeps only results that
     * are not null, so a malformed entry is skipped instead of ending the list.
     */
    public List<ProxyServer> getJsonProxies() {
        List<ProxyServer> proxyList = new ArrayList<>();
        List<String> strings =  getStringList("json_proxy");
        ProxyServer proxy = null;

        for (String proxyStr : strings) {
            proxy = ProxyServer.parse(proxyStr);
            if (proxy != null) proxyList.add(proxy);
        }

        return proxyList;
    }

    public List<String> getOstates() {
        return getStringList("ostate");
    }

    public String getVpnLogonState() {
        return remoteConfig.getString("vpnlogonstate");
    }

    public String getString(String key) {
        return remoteConfig.getString(key);
    }

    FirebaseRemoteConfigValue getValue(String key) {
        return remoteConfig.getValue(key);
    }

    /**
     * Stores the Application as the context. It lives as long as the process, so holding it in the
     * singleton does not keep an activity alive.
     */
    public void init(Application app){
        Log.d("LclConf", "Local Config init: ");
        this.context = app;
    }

    /**
     * Logs the last recorded success time, then calls fetchAndActivate. When the task succeeds,
     * the current time is saved both as epoch millis (ConfigTimestampLong) and as a
     * locale-formatted string (ConfigTimeStamp), and the task is passed to listener whether it
     * succeeded or not. A successful task's result is false when the fetched values were already
     * active, so listener should check isSuccessful rather than the result.
     */
    public void fetchConfig(final OnCompleteListener<Boolean> listener) {
        SharedPreferences prefs = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE);
        String logLastStoredTimestamp = "Never";
        if (prefs != null) {
            logLastStoredTimestamp = prefs.getString("ConfigTimeStamp", logLastStoredTimestamp);

        }
        Log.d("LclConf", "startUpdateConfig: Last config update: " + logLastStoredTimestamp );
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        Log.d("LclConf", "onComplete (fetch config), status=" + FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus());

                        if (context != null && task.isSuccessful()) {
                            // Store most recent timestamp
                            DateFormat dateFormat = DateFormat.getDateTimeInstance
                                    (DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
                            Date date = new Date();
                            String dateStr = dateFormat.format(date);

                            SharedPreferences.Editor prefs_editor = context.getSharedPreferences(
                                    "Config", Context.MODE_PRIVATE).edit();
                            prefs_editor.putLong("ConfigTimestampLong", date.getTime());
                            prefs_editor.putString("ConfigTimeStamp", dateStr);
                            Log.d("LclConf", "onComplete (fetch config): Date: " + dateStr);

                            // apply writes to disk asynchronously, but the new values are visible
                            // in memory at once.
                            prefs_editor.apply();
                        }

                        if (listener != null) listener.onComplete(task);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("LclConf", "onFailure (fetch): status=" + FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() );
                        e.printStackTrace();
                    }
                });
    }


    /**
     * Its length sets how many v4_serverN defaults setDefaults registers.
     */
    private static final String v4Servers[] = {
            "",
            "",
            "",
            "",
            "",
    };
}
