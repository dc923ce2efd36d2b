/*
 * Runs the SSL connect mode as a started service. onStartCommand stops any earlier tunnel, keeps
 * the config and starts a new ProxyTunnel whose handler delivers to this class on the main thread.
 * handleMessage then rewrites the config's remote to the loopback port the tunnel reported and
 * starts the VPN from it. onDestroy stops the current tunnel.
 */
package com.bridario.ssl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.profile.VpnProfile;

import com.bridario.core.ConfigParser;
import com.bridario.core.VpnStarter;

import java.io.IOException;
import java.io.StringReader;

/**
 * SSL mode: starts a ProxyTunnel from the intent's extras ("config" the .ovpn text, "proxy_host",
 * "proxy_port", "target_host", "target_port", "user", "auth_token") and, once the tunnel listens,
 * starts the VPN with the config's remote pointed at the tunnel's local port.
 */
public class SSLProxyService extends Service implements Handler.Callback {
    private static final String TAG = "SSLProxyService";

    private ProxyTunnel tunnel;
    private String config;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no extras to build a tunnel from.
        if (intent == null)
            return START_NOT_STICKY;
        // A new start replaces the running tunnel, so one tunnel at a time belongs to this
        // service.
        if (tunnel != null)
            tunnel.stop();
        config = intent.getStringExtra("config");
        tunnel = new ProxyTunnel(intent.getStringExtra("proxy_host"), intent.getIntExtra("proxy_port", 0),
                intent.getStringExtra("target_host"), intent.getIntExtra("target_port", 0),
                intent.getStringExtra("user"), intent.getStringExtra("auth_token"),
                new Handler(Looper.getMainLooper(), this), null, null);
        try {
            // If the tunnel cannot start, the service stops itself and no VPN is started.
            tunnel.start();
        } catch (IOException e) {
            Log.e(TAG, "onStartCommand: tunnel failed to start: " + e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Other messages go unhandled; config is null when the intent carried none.
        if (message.what != TunnelThread.MSG_LISTENING || config == null)
            return false;
        Log.d(TAG, "tunnel listening on local port " + message.arg1);
        try {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(pointRemoteAt(config, "127.0.0.1", message.arg1)));
            VpnProfile profile = parser.convertProfile();
            profile.profileCreator = getPackageName();
            VpnStarter.start(this, profile);
        } catch (IOException e) {
            Log.e(TAG, "handleMessage: config could not be read: " + e);
        }
        return true;
    }

    /** Points every remote line at host:port over TCP, the tunnel being a TCP one. */
    static String pointRemoteAt(String config, String host, int port) {
        // (?m) makes ^ match at each line start and leading spaces or tabs are matched too; a
        // proto line starting with udp, such as udp6 with trailing text, becomes proto tcp.
        return config.replaceAll("(?m)^[ \\t]*remote[ \\t][^\\r\\n]*", "remote " + host + " " + port)
                .replaceAll("(?m)^[ \\t]*proto[ \\t]+udp[^\\r\\n]*", "proto tcp");
    }

    @Override
    public void onDestroy() {
        if (tunnel != null)
            tunnel.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
