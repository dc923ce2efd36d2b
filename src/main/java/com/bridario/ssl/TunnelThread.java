package com.bridario.ssl;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Listens on a local port; each connection to it is carried through the HTTP proxy (CONNECT, or
 * direct when the proxy host is empty) and TLS to the target, bytes pumped both ways. Once
 * listening it sends MSG_LISTENING with the local port in arg1 to the handler.
 */
public class TunnelThread extends Thread {
    public static final int MSG_LISTENING = 1;
    public static final int TIMEOUT_MS = 10000;
    private static final String TAG = "SSLProxyService";

    final ServerSocket serverSocket;
    private final String proxyHost;
    private final int proxyPort;
    private final String targetHost;
    private final int targetPort;
    private final String user;
    private final String authToken;
    private final Handler handler;
    private final SSLSocketFactory sslFactory;

    /**
     * trustedCert: the target's certificate (X.509, PEM or DER) to trust, or null for the
     * platform's trust store. clientKeyStore: a PKCS#12 key store without password holding the
     * client certificate to present, or null for none.
     */
    public TunnelThread(String proxyHost, int proxyPort, String targetHost, int targetPort, String user,
                        String authToken, Handler handler, InputStream trustedCert, InputStream clientKeyStore) throws IOException {
        super("TunnelThread");
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.user = user;
        this.authToken = authToken;
        this.handler = handler;
        this.sslFactory = sslFactory(trustedCert, clientKeyStore);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    private static SSLSocketFactory sslFactory(InputStream trustedCert, InputStream clientKeyStore) throws IOException {
        if (trustedCert == null && clientKeyStore == null)
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        try {
            TrustManagerFactory tmf = null;
            if (trustedCert != null) {
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                int i = 0;
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(trustedCert))
                    trust.setCertificateEntry("cert" + i++, cert);
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
            }
            KeyManagerFactory kmf = null;
            if (clientKeyStore != null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(clientKeyStore, new char[0]);
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, new char[0]);
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
    }

    /**
     * A socket to host:port, through the HTTP proxy with CONNECT (basic auth when user is given),
     * or direct when proxyHost is empty. The proxy's refusal is thrown with its status line.
     */
    public static Socket connect(String proxyHost, int proxyPort, String user, String password, String host, int port) throws IOException {
        boolean direct = proxyHost == null || proxyHost.isEmpty();
        Socket socket = new Socket();
        try {
            socket.connect(direct ? new InetSocketAddress(host, port) : new InetSocketAddress(proxyHost, proxyPort), TIMEOUT_MS);
            if (direct)
                return socket;
            String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
            if (user != null && !user.isEmpty())
                request += "Proxy-Authorization: Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n";
            socket.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            socket.setSoTimeout(TIMEOUT_MS);
            String status = readHeader(socket.getInputStream());
            socket.setSoTimeout(0);
            if (!status.matches("HTTP/1\\.[01] 200.*"))
                throw new IOException("proxy refused: " + status);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** Reads the proxy's reply header byte by byte, so no tunnel data is taken; gives its first line. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            header.write(b);
            String text = header.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n"))
                return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("proxy closed the connection");
    }

    @Override
    public void run() {
        handler.obtainMessage(MSG_LISTENING, serverSocket.getLocalPort(), 0).sendToTarget();
        try {
            while (!isInterrupted()) {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client), "TunnelClient").start();
            }
        } catch (IOException e) {
            Log.d(TAG, "tunnel closed: " + e);
        }
    }

    private void serve(Socket client) {
        Socket raw = null;
        try {
            raw = connect(proxyHost, proxyPort, user, authToken, targetHost, targetPort);
            SSLSocket tls = (SSLSocket) sslFactory.createSocket(raw, targetHost, targetPort, true);
            tls.startHandshake();
            new Thread(() -> pump(client, tls), "TunnelUp").start();
            pump(tls, client);
        } catch (IOException e) {
            Log.d(TAG, "tunnel to " + targetHost + ":" + targetPort + " failed: " + e);
            close(client);
            if (raw != null)
                close(raw);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
