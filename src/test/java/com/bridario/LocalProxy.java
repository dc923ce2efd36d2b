/*
 * Runs a loopback HTTP CONNECT proxy: the constructor binds a free port and starts an accept
 * thread, and each accepted client is handled on its own daemon thread. handle reads up to the
 * blank line that ends the header and records the header in requests. It then either answers 407
 * and closes, or opens a socket to the request's host:port, answers 200 and copies bytes both ways
 * until one side closes. close stops only the listener; tunnels already open keep running.
 */
package com.bridario;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP CONNECT proxy on 127.0.0.1 for the tests. It keeps each request header it gets and
 * answers 407 when the request lacks the basic credentials it was given.
 */
public class LocalProxy implements Closeable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Backlog 50 on the loopback address, with a port chosen by the system that port() reports.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String auth;

    public LocalProxy(String user, String password) throws IOException {
        // A null user turns the check off; otherwise the expected header line carries the base64
        // of user:password, built with UTF-8 bytes.
        auth = user == null ? null : "Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        start(() -> {
            try {
                // accept throws once close() shuts the server socket, which ends this thread
                // through the empty catch.
                while (true) {
                    Socket client = server.accept();
                    start(() -> handle(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    private void handle(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            // Reading one byte at a time leaves any bytes after the header in the stream for the
            // tunnel; ISO-8859-1 maps each byte to one character.
            while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new IOException("closed");
                header.write(b);
            }
            String request = header.toString("ISO-8859-1");
            requests.add(request);
            OutputStream out = client.getOutputStream();
            // The credentials must appear as a whole line ending in CRLF, so a line with extra
            // text after the value does not match.
            if (auth != null && !request.contains(auth + "\r\n")) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            // For a request line such as CONNECT host:443 HTTP/1.1, the second space-separated
            // token is split into host and port.
            String[] target = request.split(" ")[1].split(":");
            Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // One thread copies upstream to client while this handler thread copies client to
            // upstream; each pipe closes both sockets when its copy ends, which stops the other
            // copy too.
            start(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    /**
     * Daemon threads don't keep the JVM running after the tests end.
     */
    private static void start(Runnable r) {
        Thread t = new Thread(r, "LocalProxy");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
