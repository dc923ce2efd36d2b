/*
 * Builds the server list and connects to a picked server. onCreateView either adopts the splash
 * screen's background download or asks the main servers for list URLs. onServerListDownloaded
 * parses the JSON, registers its proxies, sorts the servers and fills the adapter; an empty or
 * unreadable list from the main servers moves one main server further down and asks again. connect
 * asks the main servers for the server's .ovpn, and onConfigDownloaded starts the VPN directly,
 * through proxified profiles, or through SSLProxyService. ConnectListener follows the engine's
 * state until CONNECTED, then opens ConnectedActivity and finishes the activity.
 */
package com.bridario.fragments;

import app.core.CipherUtils;
import app.core.DownloadCallback;
import app.core.DownloadFailLogger;
import app.core.DownloadManager;
import app.core.FileDownloader;
import app.core.FlagConfig;
import app.core.MainServerManager;
import app.core.ProxyServer;
import app.core.ServerInfo;
import app.core.ServerLocation;
import app.core.ServerSort;
import app.core.StringResources;
import app.core.SysInfo;

import app.profile.VpnProfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bridario.R;
import com.bridario.activities.ConnectedActivity;
import com.bridario.core.ConfigParser;
import com.bridario.core.ConnectionStatus;
import com.bridario.core.LogSystem;
import com.bridario.core.ProxyRotator;
import com.bridario.core.VpnStarter;
import com.bridario.ssl.SSLProxyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The server list and connect screen. The list comes from the main servers (or from the splash
 * screen's background download, argument download_id); picking a server, or quick_connect, downloads
 * its .ovpn config and starts the VPN in the connect mode configured for the user's country.
 */
public class MainFragment extends Fragment {
    private static final String TAG = "MainFrgmnt";

    /**
     * Full servers last, then the lowest load first: the first row is the best server.
     */
    private static final Comparator<ServerInfo> SERVER_ORDER = ServerSort.chain(ServerSort.FULL_SERVERS_LAST_SORT, ServerSort.SERVER_LOAD_SORT);

    /**
     * How onConfigDownloaded starts the VPN; PROXY and SSL fall back to the plain config when no
     * non-direct proxy is registered.
     */
    public enum ConnectMode {
        OPENVPN_ONLY,
        PROXY,
        SSL
    }

    /**
     * Main servers skipped so far: each failed download from the main servers starts again one
     * main server further down the list.
     */
    int downloadRetryCount = 0;
    /**
     * Application context, set in onCreateView before any download starts; used for the country
     * flags, download loggers and starting the VPN and the SSL service.
     */
    Context appContext;

    private ArrayAdapter<ServerInfo> adapter;
    /**
     * True until the first non-empty list arrives, then cleared, so the best server is connected
     * to at most once.
     */
    private boolean quickConnect;
    /**
     * Server of the last connect call; onConfigDownloaded, startVpn and onVpnState name the
     * profile, tag and status after it.
     */
    private ServerInfo selectedServer;
    /**
     * A single listener instance, so each removeStateListener call removes exactly the one that
     * was added.
     */
    private final LogSystem.StateListener connectListener = new ConnectListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        appContext = getActivity().getApplicationContext();

        adapter = new ServerAdapter(getActivity());
        ListView listView = view.findViewById(R.id.listServers);
        listView.setAdapter(adapter);
        // Each row click starts a config download for that row's server; a later click replaces
        // selectedServer.
        listView.setOnItemClickListener((parent, row, position, id) -> connect(adapter.getItem(position)));

        // Without arguments the defaults apply: download_id -1 and no quick connect.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Quick connect only once, not again when the fragment is restored.
        quickConnect = savedInstanceState == null && args.getBoolean("quick_connect", false);
        setStatus(view, getString(R.string.loading_server_list));

        // When no download is registered under that id (null), the list is requested from the main
        // servers instead.
        FileDownloader background = DownloadManager.getInstance().getDownload(args.getLong("download_id", -1));
        if (background == null) {
            requestServerList(view);
        } else if (!background.setCallback(new ServerListResult(background, view, false), (AppCompatActivity) getActivity())) {
            // Already past its callback stage: its data is final.
            onServerListDownloaded(view, background.getData(), false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops state updates from reaching a fragment that is going away.
        LogSystem.removeStateListener(connectListener);
        super.onDestroy();
    }

    /**
     * Asks MainServerManager for the main servers from downloadRetryCount on; AddressCollector
     * hands their list URLs to downloadServerList.
     */
    private void requestServerList(View view) {
        // Example: with 3 main servers and downloadRetryCount 1, count is 2, so main servers 1 and
        // 2 are asked and their URLs fill 2 slots.
        int count = MainServerManager.getInstance().getServerCount() - downloadRetryCount;
        // Zero or less means every main server has been skipped; the retry loop ends here with a
        // failure status instead of asking again.
        if (count <= 0) {
            Log.e(TAG, "requestServerList: every main server failed");
            setStatus(view, getString(R.string.server_list_failed));
            return;
        }
        askMainServers(new AddressCollector(this, count, slots(count), view));
    }

    /**
     * AddressCollector and PathCollector set each URL at its server's index: one entry per server,
     * left empty, which FileDownloader skips, for a server that gave no address.
     */
    private static List<String> slots(int count) {
        // Math.max turns a negative count into an empty list, since Collections.nCopies throws on
        // a negative count.
        return new ArrayList<>(Collections.nCopies(Math.max(count, 0), ""));
    }

    private void askMainServers(MainServerManager.ServerCallback callback) {
        // Indexes start at downloadRetryCount, so main servers already skipped are not asked
        // again.
        for (int i = downloadRetryCount; i < MainServerManager.getInstance().getServerCount(); i++)
            MainServerManager.getInstance().getMainServerUrl(i, callback);
    }

    private List<ProxyServer> downloadProxies() {
        // Proxies are handed to downloads only when this flag is set for the user's country;
        // otherwise the downloader gets an empty proxy list.
        if (FlagConfig.getInstance().getFlag("use_proxy_for_downloads", false, SysInfo.getUserCountryCode(appContext)))
            return FileDownloader.ProxyRegistry.getInstance().getProxies();
        return new ArrayList<>();
    }

    void downloadServerList(View view, List urls) {
        FileDownloader fd = new FileDownloader(urls, new DownloadFailLogger("list", appContext));
        fd.addProxies(downloadProxies());
        // The callback is set before the thread starts, so this new download cannot already be
        // past its callback stage and the return value can be ignored.
        fd.setCallback(new ServerListResult(fd, view, true), (AppCompatActivity) getActivity());
        new Thread(fd).start();
    }

    /**
     * Result handler for both download kinds; fromMainServers tells onServerListDownloaded whether
     * a failure counts against a main server.
     */
    private class ServerListResult extends DownloadCallback {
        private final View view;
        private final boolean fromMainServers;

        ServerListResult(FileDownloader fd, View view, boolean fromMainServers) {
            super(fd);
            this.view = view;
            this.fromMainServers = fromMainServers;
        }

        @Override
        public void run() {
            // downloader is the FileDownloader given to the superclass; its data may be null,
            // which is handled like an empty list.
            onServerListDownloaded(view, downloader.getData(), fromMainServers);
        }
    }

    /**
     * The splash's background download (fromMainServers false) may have been built before the
     * remote config arrived: its failure is no main server's, and the list then comes from the
     * main servers from the first on.
     */
    private void onServerListDownloaded(View view, byte[] data, boolean fromMainServers) {
        // The fragment may have been detached while the download ran; the result is then dropped.
        if (getActivity() == null) return;
        List<ServerInfo> servers = new ArrayList<>();
        // Null data or a JSON error leaves servers empty and leads to the retry below.
        try {
            if (data != null) {
                // Read as ProxyRotator reads the same document.
                String json = StringResources.getInstance().getBoolean("json_encryption_v3")
                        ? CipherUtils.decrypt("YOUR_JSON_DECRYPTION_KEY", data)
                        : new String(data, StandardCharsets.UTF_8);
                JSONObject document = new JSONObject(json);
                servers = parseServers(document);
                // Runs only after parseServers succeeded, so a document without a valid servers
                // array registers no proxies.
                addProxies(document);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onServerListDownloaded: bad server list", e);
        }
        // A main-server list bumps downloadRetryCount, so the next request starts one main server
        // further; with 3 main servers, three failed lists bring count to 0 and the failure
        // status. A failed background list leaves the count as it is.
        if (servers.isEmpty()) {
            if (fromMainServers) downloadRetryCount++;
            Log.d(TAG, "onServerListDownloaded: no server list, trying from main server " + downloadRetryCount);
            requestServerList(view);
            return;
        }
        Collections.sort(servers, SERVER_ORDER);
        adapter.clear();
        adapter.addAll(servers);
        setStatus(view, "");
        if (quickConnect) {
            // Cleared before connect so a later list cannot trigger a second connect.
            quickConnect = false;
            connect(servers.get(0));
        }
    }

    /**
     * Reads {"servers": [{"hostname", "country", "label", "cpu", "memory", "bandwidth", "clients",
     * "addresses": [...]}, ...]}. A server's flag is the drawable flag_big_ plus its country code
     * and its config is hostname + ".ovpn" on the main server.
     */
    static List<ServerInfo> parseServers(JSONObject document) throws JSONException {
        // getJSONArray and the getString, getDouble and getInt calls throw on a missing field, so
        // one incomplete entry discards the whole list; optString gives an empty label when none
        // is set.
        JSONArray entries = document.getJSONArray("servers");
        List<ServerInfo> servers = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Lower-cased with the root locale so flag names match in any device locale, e.g.
            // country DE gives flag_big_de.
            String country = entry.getString("country").toLowerCase(Locale.ROOT);
            ServerLocation location = new ServerLocation(country, entry.optString("label"));
            location.setFlagUrl("flag_big_" + country);
            JSONArray addressArray = entry.getJSONArray("addresses");
            List<String> addresses = new ArrayList<>();
            for (int j = 0; j < addressArray.length(); j++)
                addresses.add(addressArray.getString(j));
            servers.add(new ServerInfo(entry.getString("hostname"), location, entry.getDouble("cpu"),
                    entry.getDouble("bandwidth"), entry.getDouble("memory"), addresses, entry.getInt("clients")));
        }
        return servers;
    }

    /**
     * The document's "proxies" join the download proxies, which the proxy and SSL modes use too.
     */
    private static void addProxies(JSONObject document) throws JSONException {
        JSONArray proxies = document.optJSONArray("proxies");
        FileDownloader.ProxyRegistry registry = FileDownloader.ProxyRegistry.getInstance();
        // A missing proxies array adds nothing, as the null check is part of the loop condition.
        for (int i = 0; proxies != null && i < proxies.length(); i++) {
            ProxyServer proxy = ProxyServer.fromJson(proxies.getJSONObject(i));
            // Skips entries fromJson could not read (null) and proxies already registered, as
            // judged by ProxyServer's equals.
            if (proxy != null && !registry.getProxies().contains(proxy))
                registry.addProxy(proxy);
        }
    }

    /**
     * Downloads the server's config from the main servers; ProbeResultTask then calls
     * onConfigDownloaded.
     */
    private void connect(ServerInfo server) {
        // Set before the request so the status lines, profile name and tag use this server.
        selectedServer = server;
        setStatus(getView(), getString(R.string.connecting_to, server.getLocation().toString()));
        // Asks the same range of main servers the list request uses, from downloadRetryCount on.
        int count = MainServerManager.getInstance().getServerCount() - downloadRetryCount;
        // The path is the hostname plus .ovpn, e.g. hostname de1 asks each main server for
        // de1.ovpn.
        askMainServers(new PathCollector(this, slots(count), server.getHostname() + ".ovpn"));
    }

    void onConfigDownloaded(byte[] data, ConnectMode mode) {
        // Drops the result when the fragment has left its activity.
        if (getActivity() == null) return;
        // Null means no main server delivered the config; the status shows the failure and the
        // user can pick a server again.
        if (data == null) {
            setStatus(getView(), getString(R.string.config_download_failed));
            return;
        }
        String config = new String(data, StandardCharsets.UTF_8);
        // The engine reports this as the connected server's country.
        ProxyRotator.getInstance().setProfileTag(selectedServer.getLocation().getKey());
        // Removed before it is added, so repeated connects never register the listener twice.
        LogSystem.removeStateListener(connectListener);
        LogSystem.addStateListener(connectListener);

        // Only non-direct proxies are used to carry the VPN; the copy is taken under the registry
        // lock and read outside it.
        List<ProxyServer> proxies = new ArrayList<>();
        FileDownloader.ProxyRegistry registry = FileDownloader.ProxyRegistry.getInstance();
        // Downloads change the registry's list on their threads, under its lock.
        synchronized (registry) {
            for (ProxyServer proxy : registry.getProxies())
                if (!proxy.getType().equals("direct")) proxies.add(proxy);
        }
        Log.d(TAG, "onConfigDownloaded: mode " + mode + ", " + proxies.size() + " proxies");

        // The first proxy carries the first attempt and the rest are queued in registry order,
        // e.g. proxies A, B, C start with A and queue B, then C; the unproxied config goes to
        // setConfigHeader.
        if (mode == ConnectMode.PROXY && !proxies.isEmpty()) {
            ProxyRotator rotator = ProxyRotator.getInstance();
            rotator.setConfigHeader(config);
            rotator.setRotateProxies(FlagConfig.getInstance().getFlag("rotate_proxy", false, SysInfo.getUserCountryCode(appContext)));
            // With a single proxy this sublist is empty and nothing is queued.
            for (ProxyServer next : proxies.subList(1, proxies.size()))
                rotator.addNextProfile(ProxyRotator.proxifyProfile(config, next));
            startVpn(ProxyRotator.proxifyProfile(config, proxies.get(0)));
        } else if (mode == ConnectMode.SSL && !proxies.isEmpty()) {
            startSsl(config, proxies.get(0));
        } else {
            // OPENVPN_ONLY, or PROXY or SSL with no usable proxy, connects with the config as
            // downloaded.
            startVpn(config);
        }
    }

    /**
     * Turns .ovpn text into a profile; parse failures reach the callers' catch blocks.
     */
    private static VpnProfile parse(String config) throws IOException {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    private void startVpn(String config) {
        try {
            VpnProfile profile = parse(config);
            // The profile is named after the location shown in the list.
            profile.name = selectedServer.getLocation().toString();
            VpnStarter.start(appContext, profile);
        } catch (Exception e) {
            Log.e(TAG, "startVpn: bad config", e);
            setStatus(getView(), getString(R.string.config_download_failed));
        }
    }

    /**
     * SSLProxyService tunnels through the proxy over TLS to the config's remote and starts the VPN
     * itself.
     */
    private void startSsl(String config, ProxyServer proxy) {
        try {
            // Parsed only for its remote host and port; the raw text goes to the service, which
            // rewrites the remote itself.
            VpnProfile target = parse(config);
            Intent intent = new Intent(appContext, SSLProxyService.class);
            intent.putExtra("config", config);
            intent.putExtra("proxy_host", proxy.getHost());
            // The port is a string here; a non-numeric one throws NumberFormatException, caught
            // below like a bad config.
            intent.putExtra("proxy_port", Integer.parseInt(proxy.getPort()));
            intent.putExtra("target_host", target.remoteHost);
            intent.putExtra("target_port", target.remotePort);
            intent.putExtra("user", proxy.getUsername());
            intent.putExtra("auth_token", proxy.getPassword());
            appContext.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "startSsl: bad config", e);
            setStatus(getView(), getString(R.string.config_download_failed));
        }
    }

    /**
     * Runs on the UI thread, posted there by ConnectListener.
     */
    private void onVpnState(String state) {
        Activity activity = getActivity();
        if (activity == null || selectedServer == null) return;
        // Any other state is appended to the connecting line, e.g. the location's connecting text
        // followed by the state name.
        if (!state.equals("CONNECTED")) {
            setStatus(getView(), getString(R.string.connecting_to, selectedServer.getLocation().toString()) + " " + state);
            return;
        }
        // Removed before leaving so no further updates reach the finishing activity.
        LogSystem.removeStateListener(connectListener);
        Intent intent = new Intent(activity, ConnectedActivity.class);
        intent.putExtra("flag", selectedServer.getLocation().getFlagUrl());
        intent.putExtra("show_ad_before_disconnect", true);
        startActivity(intent);
        activity.finish();
    }

    private class ConnectListener implements LogSystem.StateListener {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            // The update is posted to the UI thread; states that arrive after detachment are
            // dropped.
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(() -> onVpnState(state));
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    }

    /**
     * A null view (getView after the view is gone) makes this a no-op; empty text hides the status
     * line.
     */
    private static void setStatus(View view, String text) {
        if (view == null) return;
        TextView status = view.findViewById(R.id.txtStatus);
        status.setText(text);
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * One row per server: flag, name and load.
     */
    private class ServerAdapter extends ArrayAdapter<ServerInfo> {
        ServerAdapter(Context context) {
            super(context, R.layout.server_row);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.server_row, parent, false);
            ServerInfo server = getItem(position);
            // Looks the flag up by drawable name; 0 means no drawable exists for that country, so
            // flag_big_un is used instead.
            int flag = getResources().getIdentifier(server.getLocation().getFlagUrl(), "drawable", getContext().getPackageName());
            if (flag == 0)
                flag = getResources().getIdentifier("flag_big_un", "drawable", getContext().getPackageName());
            ((ImageView) row.findViewById(R.id.imgFlag)).setImageResource(flag);
            ((TextView) row.findViewById(R.id.txtServerName)).setText(server.getLocation().toString());
            ((TextView) row.findViewById(R.id.txtServerLoad)).setText(getString(R.string.server_load, (int) Math.round(server.getMaxLoad())));
            return row;
        }
    }
}
