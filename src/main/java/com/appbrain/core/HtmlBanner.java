/*
 * Builds an HTML banner by loading an ad response's template into a new WebView, attaching a
 * JavaScript bridge that lets the page refresh the banner or open the offer wall, and building an
 * impression URL from the ad's id and tracking tag. The resulting holder resumes the WebView when
 * shown and pauses it when hidden.
 */
package com.appbrain.core;

import android.content.Context;
import android.webkit.WebView;

import app.support.DebugLog;
import app.support.MainThread;
import app.support.PlatformCompat;
import app.support.WebViewHelper;
import model.AdFormat;

/**
 * Represents an HTML banner inside a WebView.
 */
public final class HtmlBanner extends AdSizer {
  private final AdViewHolder banner;

  private HtmlBanner(final WebView webView, String impressionUrl) {
    this.banner = new AdViewHolder(webView, impressionUrl) {
      @Override
      public void show() {
        PlatformCompat.getInstance().resumeWebView(webView);
      }

      @Override
      public void hide() {
        PlatformCompat.getInstance().pauseWebView(webView);
      }
    };
  }

  /**
   * Creates a new HTML banner, or returns null.
   */
  static HtmlBanner createBanner(final Context context, final BannerConfig config,
                                 AdResponseCache.AdResponse adResponse) {
    WebView webView = WebViewHelper.createWebView(context);
    // WebView creation can fail, and then no banner is built and the caller gets null.
    if (webView == null) {
      return null;
    }
    WebViewHelper.configureSettings(webView);
    webView.loadData(adResponse.getTemplate(), "text/html", "UTF-8");
    OfferWallBridge bridge = new OfferWallBridge(MainThread.getActivity(context), false,
        new OfferWallBridge.Callbacks() {
          private boolean closed;

          // The flag makes config.destroy() run at most once, even when the page both refreshes
          // and opens the offer wall.
          private void closeOnce() {
            if (!closed) {
              closed = true;
              config.destroy();
            }
          }

          @Override
          public void onRefresh() {
            closeOnce();
          }

          @Override
          public void onDismiss() {
            // A close request from the page is only logged, and the banner stays in place.
            DebugLog.log("HTML banner tried to call close()");
          }

          @Override
          public void onOpenOfferWall() {
            app.ads.AdConfig adConfig = new app.ads.AdConfig();
            adConfig.setAdId(config.getAdId());
            adConfig.setMediator(config.getTrackingData());
            ScreenFactory.AdClickRequest clickRequest =
                new ScreenFactory.AdClickRequest(new ProfileSaver(adConfig), AdFormat.BANNER);
            ScreenFactory.showAd(MainThread.getActivity(context), clickRequest);
            closeOnce();
          }
        }, config.getAdId());
    webView.addJavascriptInterface(bridge, "appbrain");
    SampleReporter.QueryBuilder builder = new SampleReporter.QueryBuilder();
    if (config.getAdId() != null) {
      builder.withId(config.getAdId().getId());
      builder.withTag(ScreenFactory.buildTag(config.getTrackingData()));
    }
    // Each query parameter starts with "&", so ad id 42 with tag "t" appends
    // "&id=42&tag=t&html=1". Without an ad id, only "&html=1" is appended.
    String impressionUrl =
        adResponse.getImpressionUrl() + builder.toString() + "&html=1";
    return new HtmlBanner(webView, impressionUrl);
  }

  @Override
  public AdViewHolder createAdView(int maxWidth, int maxHeight) {
    // A zero width or height yields null. Any other size gets the one holder made in the
    // constructor, whatever the size.
    if (maxWidth == 0 || maxHeight == 0) {
      return null;
    }
    return banner;
  }
}
