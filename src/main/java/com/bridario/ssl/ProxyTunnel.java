/*
 * Keeps the settings for a tunnel through a proxy to a target host and starts or stops the
 * TunnelThread that carries it. start builds a new thread from the stored fields on each call.
 * stop closes that thread's server socket and then interrupts it, logging any failure instead of
 * throwing.
 */
package com.bridario.ssl;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ProxyTunnel {
    String proxyHost;
    int proxyPort;
    String targetHost;
    int targetPort;
    String user;
    String authToken;
    Handler handler;
    /**
     * Null until start; before that, stop only logs.
     */
    TunnelThread tunnelThread = null;
    private final InputStream trustedCert;
    private final InputStream clientKeyStore;

    public ProxyTunnel(String proxyHost,
                       int proxyPort,
                       String targetHost,
                       int targetPort,
                       String user,
                       String authToken,
                       Handler handler,
                       InputStream trustedCert, InputStream clientKeyStore) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.user = user;
        this.authToken = authToken;
        this.handler = handler;
        this.trustedCert = trustedCert;
        this.clientKeyStore = clientKeyStore;
    }

    public void start() throws IOException {
        // start the tunnel thread
        tunnelThread = new TunnelThread(this.proxyHost, this.proxyPort, this.targetHost, this.targetPort, this.user, this.authToken, handler, this.trustedCert, this.clientKeyStore);
        tunnelThread.start();
    }

    public void stop() {
        if (tunnelThread != null) {
            try {
                // Closing the socket first can wake a thread blocked on it, which an interrupt
                // alone does not do for blocking socket calls.
                tunnelThread.serverSocket.close();
                tunnelThread.interrupt();
            } catch (Exception e) {
                Log.d("SSLProxyService", "Interrupt failure: " + e.toString());
            }
        }
        // Logged on every call, whether or not a tunnel was started.
        Log.d("SSLProxyService", "Stopping tunnel " + this.proxyPort + ":" + this.targetHost + ":" + this.targetPort);
    }
}
