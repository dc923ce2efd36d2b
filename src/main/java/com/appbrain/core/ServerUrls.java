/*
 * Defines the server address settings as FallbackUrls built once when the class loads. Each starts
 * from a comma-separated list of base hosts and a host key, with optional path and path key, a dev
 * port and the dev-server option. Derived entries begin from another entry through toBuilder and
 * add their own path.
 */
package com.appbrain.core;

import app.support.FallbackUrls;

public final class ServerUrls {
    static final FallbackUrls pServer = FallbackUrls.newBuilder(
            "https://sdk.adplatform.example,https://sdk-b.adnetwork.example")
            .withHostKey("pserver")
            .withPath("/api/pb?action=")
            .withPathKey("ppath")
            .withDevPort(8086)
            .withDevServer()
            .build();
    static final FallbackUrls adServer =
            FallbackUrls.newBuilder(
                    "https://ads-a.adnetwork.example,https://ads-b.adnetwork.example")
                    .withHostKey("adserver")
                    .withDevServer()
                    .withDevPort(8092)
                    .build();
    /**
     * Same path and path key as pServer, but on the ad-server hosts.
     */
    static final FallbackUrls adServerPath = adServer.toBuilder()
            .withPath("/api/pb?action=")
            .withPathKey("ppath")
            .build();

    /**
     * Private base with no path of its own; the offerwall and no-Google-Play entries below add
     * theirs.
     */
    private static final FallbackUrls owServer = FallbackUrls.newBuilder("https://ads-a.adnetwork.example")
            .withHostKey("owserver")
            .withDevServer()
            .withDevPort(8092)
            .build();

    public static final FallbackUrls offerwallUrl = owServer.toBuilder()
            .withPath("/offerwall/")
            .withPathKey("offer_url")
            .build();
    static final FallbackUrls noGooglePlayUrl = owServer.toBuilder()
            .withPath("/no-google-play")
            .withPathKey("noplaypath")
            .build();
    static final FallbackUrls mediationServer =
            FallbackUrls.newBuilder("https://mediation1.adnetwork.example")
                    .withHostKey("medserver")
                    .withPath("/api/mediation?action=")
                    .withDevServer()
                    .withDevPort(8113)
                    .build();
}
