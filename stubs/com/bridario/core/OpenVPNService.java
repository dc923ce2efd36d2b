// Stand-in for the OpenVPN engine service (no TUN device or native openvpn here): it "connects" by
// opening TCP to the profile's remote host and port, through the profile's proxy when it names
// one, reports CONNECTING, CONNECTED or CONNECTRETRY (retried every 5 s), PINGCHECK (when the
// country's wait_for_ping_result is on) and NOPROCESS on stop through LogSystem, and writes the
// log items to files/logs/openvpn.log through FileLogger.
package com.bridario.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.FlagConfig;
import app.core.SysInfo;
import app.profile.VpnProfile;

import com.bridario.R;
import com.bridario.ssl.TunnelThread;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * CONNECTED is reported once a plain TCP connect succeeds, with no OpenVPN handshake, TLS or
 * tunnel set up, whereas OpenVPN reports it only after its initialization sequence completes.
 */
public class OpenVPNService extends Service {
    public static final String EXTRA_PROFILE = "com.bridario.core.PROFILE";
    private static final int RETRY_MS = 5000;

    private static volatile OpenVPNService running;
    private static volatile long connectionStartTime;

    private volatile Socket socket;
    private volatile Thread worker;

    public static long getConnectionStartTime() {
        return connectionStartTime;
    }

    /** Stops the running engine and the proxy-list updates, as the API's disconnect asks. */
    public static void disconnect() {
        OpenVPNService service = running;
        if (service != null) {
            service.stopVpn();
            service.stopSelf();
        }
        ProxyRotator.getInstance().stopUpdates();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        ProxyRotator.getInstance().setVpnService(this);
        File logs = new File(getFilesDir(), "logs");
        logs.mkdirs();
        FileLogger.getInstance().openFile(new File(logs, "openvpn.log").getPath());
        LogSystem.addLogListener(FileLogger.getInstance());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile != null) {
            stopVpn();
            worker = new Thread(() -> connect(profile), "OpenVPNService");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        LogSystem.updateState("CONNECTING", profile.remoteHost + ":" + profile.remotePort, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        while (worker == Thread.currentThread()) {
            try {
                Socket connection = open(profile);
                if (worker != Thread.currentThread()) {
                    connection.close();
                    return;
                }
                socket = connection;
                connectionStartTime = System.currentTimeMillis();
                LogSystem.updateState("CONNECTED", "SUCCESS", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED, null);
                if (FlagConfig.getInstance().getFlag("wait_for_ping_result", false, SysInfo.getUserCountryCode(this)))
                    new ConnectivityChecker(new ConnectivityChecker.ConnectivityListener() {
                        @Override
                        public void onPingResult(boolean poorConnectivity, int lossPercent) {
                            LogSystem.updateState("PINGCHECK", poorConnectivity ? "FAILED, packet loss " + lossPercent + "%" : "SUCCESS", R.string.state_pingcheck, ConnectionStatus.LEVEL_CONNECTED, null);
                        }

                        @Override
                        public void onError(String errorMessage, boolean fatal) {
                            LogSystem.log(LogSystem.LogLevel.ERROR, errorMessage);
                        }
                    }).run();
                return;
            } catch (IOException e) {
                if (worker != Thread.currentThread())
                    return;
                LogSystem.updateState("CONNECTRETRY", String.valueOf(e.getMessage()), R.string.state_reconnecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    /**
     * The config's proto option is never read, so every profile gets a TCP connection here, while
     * OpenVPN itself uses UDP unless the config asks for TCP.
     */
    private static Socket open(VpnProfile profile) throws IOException {
        if (!"socks".equals(profile.proxyType))
            return TunnelThread.connect(profile.proxyType == null ? "" : profile.proxyHost, profile.proxyPort,
                    profile.proxyUser, profile.proxyPassword, profile.remoteHost, profile.remotePort);
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(profile.proxyHost, profile.proxyPort)));
        socket.connect(InetSocketAddress.createUnresolved(profile.remoteHost, profile.remotePort), TunnelThread.TIMEOUT_MS);
        return socket;
    }

    /** Closes the connection; reports NOPROCESS when one was running. */
    public void stopVpn() {
        Thread thread = worker;
        worker = null;
        if (thread == null)
            return;
        thread.interrupt();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        LogSystem.updateState("NOPROCESS", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED, null);
    }

    public void clearVpnState() {
        connectionStartTime = 0;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        FileLogger.getInstance().closeFile();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
