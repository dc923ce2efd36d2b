/*
 * Shows the offerwall web page in a WebView with a loading overlay on top. createView reads the
 * options and source from its arguments, picks a base url, starts building the request url in the
 * background, wires the WebView to a JavaScript bridge and to clients that filter navigation and
 * handle errors, then tries to load the page. The url is built once by a CachedValue whose
 * supplier encodes an ad request as a gzipped, Base64 data parameter; it reads arguments, options,
 * source and baseUrl, so it must not run before createView sets them. The overlay hides 2.5
 * seconds after loading starts or once page progress passes a remotely set threshold, whichever
 * comes first.
 */
package com.appbrain.core;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import app.support.AppProperties;
import app.support.BackgroundTask;
import support.CachedValue;
import app.support.DebugLog;
import app.support.DisplayUtil;
import app.support.MainThread;
import app.support.PlatformCompat;
import app.support.ValueSupplier;
import app.support.WebViewHelper;

public final class OfferwallFragment extends ScreenBase {
    private long startTime = SystemClock.elapsedRealtime();
    private Bundle arguments;
    private InterstitialOptions options;
    private proto.AdFormat2 source;
    private LinearLayout container;
    private String baseUrl;
    private WebView webView;
    private OfferWallBridge jsBridge;
    private boolean loaded;
    private final AbstractEventAdapter eventRecorder;
    private static final encoding.MessageEncoder encoder;
    /**
     * Non-null only in debug mode, so recordTiming does nothing otherwise; each call appends the
     * current elapsed-realtime value.
     */
    private List timings;
    private CachedValue urlProvider;
    private static final Set interstitialSources;

    private void recordTiming() {
        if (timings != null) {
            timings.add(Long.valueOf(SystemClock.elapsedRealtime()));
        }
    }

    OfferwallFragment(ScreenBase.ScreenHost host) {
        super(host);
        loaded = false;
        timings = null;
        urlProvider = new CachedValue(new ValueSupplier() {
            @Override
            public final Object get() {
                // Builds the request from screen orientation, source, optional bt and bo
                // arguments, the ad id and an extra analytics string.
                proto.AdRequestProto.AdEventBuilder eventBuilder = proto.AdRequestProto.newBuilder();
                eventBuilder.setOrientation(getContext().getResources().getConfiguration().orientation);
                eventBuilder.setSource(source);
                // -1 marks an absent banner type, so bt is sent only when the arguments carry it.
                int bannerType = arguments.getInt("bt", -1);
                if (bannerType != -1) {
                    eventBuilder.setBt(bannerType);
                }

                // bo is set only when present, so an absent flag and false stay distinct.
                if (arguments.containsKey("bo")) {
                    eventBuilder.setBo(arguments.getBoolean("bo"));
                }

                if (options.getAdId() != null) {
                    eventBuilder.setAdId(options.getAdId().getValue());
                }

                String id = isHostReady()? "full" : "frag";
                String customAnalytics = options.getCustomAnalytics();
                // Example: custom analytics "a=1" with a ready host gives "a=1&full"; empty custom
                // analytics gives just "full".
                String extra = TextUtils.isEmpty(customAnalytics) ? id : customAnalytics + "&" + id;
                eventBuilder.setExtra(extra);
                // The separator depends on whether the base url already has a query, so a base url
                // with "?x=1" gets "&data=..." appended.
                String url = baseUrl + (!baseUrl.contains("?")? "?" : "&") + encodeParams(eventRecorder.buildBannerRequest(eventBuilder.build(), "ow"));
                eventRecorder.getExtras();
                return url;
            }
        });
        Math.random();
        Double.parseDouble(RemoteConfig.RemoteConfigHolder.instance.getSettings().getString("log_offerwall_chance", "0.0"));
        // In debug mode the recorder gets a list and load timings are collected; otherwise it gets
        // null and timings stay null.
        if (DebugMode.isEnabled()) {
            this.eventRecorder = new EventBuilderDispatcher(new ArrayList());
            this.timings = new ArrayList();
        } else {
            this.eventRecorder = new EventBuilderDispatcher(null);
        }

        this.recordTiming();
    }

    /**
     * Encodes the request through the shared encoder, gzips the bytes and writes them as URL-safe
     * Base64 with no padding or line breaks, so the result can go straight into a query string as
     * data=.
     */
    static String encodeParams(protocol.AdProtoMessage.AdProtoMessageBuilder builder) {
        byte[] protoBytes = ((protocol.AdProtoMessage) encoder.encode(builder).build()).toByteArray();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            OutputStream gzipStream = new GZIPOutputStream(outputStream);
            gzipStream.write(protoBytes);
            gzipStream.flush();
            // Closing finishes the gzip stream and writes its trailer; the buffer holds complete
            // gzip data only after this.
            gzipStream.close();
        } catch (Exception e) {
        }

        String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return "data=" + encoded;
    }

    /**
     * Does nothing once a load has been started from the cached path; loaded is set only there.
     */
    private void loadOfferwall(boolean loadInBackground) {
        if (loaded) return;

        Runnable loader = new Runnable() {
            @Override
            public final void run() {
                webView.loadUrl((String) urlProvider.get());
                // Hides the overlay after 2.5 seconds even if progress never passes the threshold,
                // unless the screen has been closed by then.
                container.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (!isClosed()) {
                            if (container.getVisibility() != View.GONE) {
                                container.setVisibility(View.GONE);
                            }
                        }
                    }
                }, 2500L);
            }
        };

        // With the url already cached the page loads at once, and loaded makes later calls no-ops.
        if (urlProvider.isLoaded()) {
            loader.run();
            loaded = true;
            return;
        }
        // Otherwise, with loadInBackground, the url is built off the calling thread and the page
        // loads in onPostExecute; with false nothing happens, which is why createView calls this
        // twice.
        if (loadInBackground) {
            // Load the actual url in background.
            (new BackgroundTask() {
                @Override
                protected final Object doInBackground() {
                    urlProvider.get();
                    return null;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    loader.run();
                }
            }).execute(new Void[0]);
        }
    }

    @Override
    protected final View createView(Bundle bundle, Bundle savedInstanceState) {
        this.recordTiming();
        this.arguments = bundle;

        this.options = (InterstitialOptions) bundle.getSerializable("intlop");
        if (this.options == null) {
            DebugLog.error("Can't show offerwall without options");
            return null;
        }

        // A missing src argument becomes UNKNOWN_SOURCE; NO_PLAY_STORE selects its own base url
        // and, below, turns off bridge tracking.
        this.source = proto.AdFormat2.fromValue(bundle.getInt("src", proto.AdFormat2.UNKNOWN_SOURCE.getValue()));
        this.baseUrl = (source == proto.AdFormat2.NO_PLAY_STORE ? ServerUrls.noGooglePlayUrl : ServerUrls.offerwallUrl).toString();
        // Prefetches the url; it must stay after options, source and baseUrl are set, since the
        // supplier reads them.
        BackgroundTask.executeRunnable(new Runnable() {
            @Override
            public final void run() {
                urlProvider.get();
            }
        });
        this.recordTiming();
        this.webView = WebViewHelper.createWebView(this.getContext());
        // If no WebView can be created, the screen returns no view.
        if (this.webView == null) return null;
        this.recordTiming();

        // Bridge callbacks: a refresh dispatches AD_CLICKED for this screen's ad id, dismiss
        // closes the screen, and a request to open the offerwall from inside it is only logged.
        this.jsBridge = new OfferWallBridge(this.getActivity(), true, new OfferWallBridge.Callbacks() {
            @Override
            public final void onRefresh() {
                ScreenEventRegistry.dispatch(OfferwallFragment.this.getAdId(), ScreenEventRegistry.ScreenEvent.AD_CLICKED);
            }

            @Override
            public final void onDismiss() {
                OfferwallFragment.this.close();
            }

            @Override
            public final void onOpenOfferWall() {
                DebugLog.warn("AdJavaScriptInterface.showOfferWall() called from offerwall");
            }
        }, this.options.getAdId());

        if (this.source == proto.AdFormat2.NO_PLAY_STORE) {
            this.jsBridge.setNoTracking();
        }

        this.recordTiming();
        CarrierInfo.setupWebView(this.webView);
        // Pages reach the bridge as adApi; the network-error page uses it to close the screen.
        this.webView.addJavascriptInterface(this.jsBridge, "adApi");
        this.webView.setWebChromeClient(new OfferwallFragment.OfferwallChromeClient());
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After the screen is closed every navigation is swallowed.
                if (isClosed()) return true;

                // Relative urls, urls under the base url and data: urls load in the WebView;
                // others go to CarrierInfo, and if neither handler takes one, returning false lets
                // the WebView load it.
                if (!url.startsWith("/") && !url.startsWith(baseUrl) && !url.startsWith("data:")) {
                    Uri parsed = Uri.parse(url);
                    return CarrierInfo.tryHandleUri(getActivity(), parsed) || CarrierInfo.tryOpenUri(getActivity(), parsed);
                }
                return false;
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
                boolean closed = isClosed();
                // Online, or after close, an error page with a close action is shown in the
                // WebView; offline, a toast is shown and the screen closes.
                if (ScreenFactory.isOnline() || closed) {
                    WebViewHelper.showNetworkError(view, failedUrl, "adApi.close()");
                } else {
                    Toast.makeText(getContext(), "You are not connected to the internet", Toast.LENGTH_SHORT).show();
                    OfferwallFragment.this.close();
                }
            }
        });

        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.recordTiming();

        this.container = new LinearLayout(this.getContext());
        this.recordTiming();

        // This first call loads only if the url is already cached; the overlay is built next, and
        // the call at the end falls back to background loading.
        this.loadOfferwall(false);
        this.recordTiming();

        // Build the loading UI
        LinearLayout loadingView = this.container;
        int padding = DisplayUtil.dpToPxRounded(16.0F);
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(-2013265920);
        bgDrawable.setCornerRadius((float) padding);

        ProgressBar progressBar = new ProgressBar(this.getContext());
        progressBar.setIndeterminate(true);
        ColorStateList progressColor = ColorStateList.valueOf(Color.LTGRAY);
        progressBar.setIndeterminateTintList(progressColor);

        TextView textView = new TextView(this.getContext());
        textView.setText(LocalizedStrings.get(25, AppProperties.get().getLanguage()));
        textView.setTextColor(Color.LTGRAY);
        textView.setPadding(0, padding, 0, 0);

        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER_HORIZONTAL);

        PlatformCompat.getInstance().setViewBackground(loadingView, bgDrawable);
        loadingView.setPadding(padding, padding, padding, padding);
        loadingView.addView(progressBar, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingView.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        this.recordTiming();
        // The overlay is the container field, the same view the timer and progress callback hide
        // later.
        View resultFrame = ScreenFactory.wrapWithOverlay(this.webView, this.container);

        // Now we can start loading the actual URL.
        this.loadOfferwall(true);
        this.recordTiming();
        return resultFrame;
    }

    @Override
    protected final String getScreenName() {
        return "offerwall";
    }

    @Override
    protected final boolean isLoading() {
        // Steps the WebView back one page and returns true when it has history; otherwise it
        // returns false and does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected final void onResume() {
        PlatformCompat.getInstance().resumeWebView(this.webView);
    }

    @Override
    protected final void onPause() {
        PlatformCompat.getInstance().pauseWebView(this.webView);
        // Pausing also makes the bridge send an impression, when the bridge exists.
        if (this.jsBridge != null) {
            this.jsBridge.sendImpression();
        }
    }

    @Override
    protected final void onStop() {
        // Nothing in onResume turns JavaScript back on, so scripts stay off after a stop.
        this.webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    protected final boolean isReadyToShow() {
        // Only the four sources in interstitialSources count as ready.
        return interstitialSources.contains(this.source);
    }

    static {
        encoder = new encoding.MessageEncoder(new encoding.EncoderConfig());
        interstitialSources = Collections.unmodifiableSet(new HashSet(Arrays.asList(proto.AdFormat2.SKIPPED_INTERSTITIAL, proto.AdFormat2.DIRECT, proto.AdFormat2.USER_COMEBACK_INTERSTITIAL_EVENT, proto.AdFormat2.ACTIVITY_STARTED_INTERSTITIAL_EVENT)));
    }

    /**
     * Confirms alerts without a dialog, marks console messages handled, and hides the loading
     * overlay once progress passes the threshold.
     */
    private final class OfferwallChromeClient extends WebChromeClient {
        private int progressThreshold;

        private OfferwallChromeClient() {
            RemoteConfig config = RemoteConfig.RemoteConfigHolder.instance;
            // The threshold comes from the remote setting ophs, default 20.
            this.progressThreshold = RemoteConfig.getInt("ophs", 20);
        }

        @Override
        public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            consoleMessage.sourceId();
            consoleMessage.lineNumber();
            consoleMessage.message();
            // Returning true marks each console message as handled.
            return true;
        }

        @Override
        public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts are confirmed at once and no dialog is shown.
            result.confirm();
            return true;
        }

        @Override
        public final void onProgressChanged(WebView view, int newProgress) {
            // Hides the overlay on the main thread; with the default 20, progress 21 hides it and
            // 20 does not.
            if (newProgress > this.progressThreshold) {
                MainThread.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!isClosed()) {
                            if (container.getVisibility() != View.GONE) {
                                container.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
