/*
 * Creates WebViews and sets them up for in-app pages. setupJsBridge applies configureSettings,
 * then exposes a small JavaScript object named appbrain to the page. Through it, page script can
 * close the host screen, read a version number and open a mail composer. showNetworkError replaces
 * the page with a retry screen.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appbrain.KeepClass;

public class WebViewHelper {
  private static final String tag = "u";

  interface WebViewFactory {
    WebView create(Context context);
  }

  /**
   * Returns null when the WebView constructor throws IllegalArgumentException; on a missing
   * resource it retries once with the application context, returning null if that also fails.
   * Other exceptions reach the caller.
   */
  private static WebViewFactory factory = new WebViewFactory() {
    @Override
    public WebView create(Context context) {
      try {
        return new WebView(context);
      } catch (IllegalArgumentException e) {
        return null;
      } catch (Resources.NotFoundException e) {
        // Retry with the application context
        try {
          return new WebView(context.getApplicationContext());
        } catch (Throwable t) {
          return null;
        }
      }
    }
  };

  public static WebView createWebView(Context context) {
    return factory.create(context);
  }

  public static void setupJsBridge(Activity activity, WebView webview,
      Runnable closeCallback) {
    configureSettings(webview);
    webview.addJavascriptInterface(new JsBridge(activity, closeCallback), "appbrain");
  }

  /**
   * Enables JavaScript and disables file and content access for the WebView.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public static void configureSettings(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
  }

  public static void showNetworkError(WebView webView, String href, String onclick) {
    // %23 is the percent-encoded #, used for the colors; href becomes the retry link's target and
    // onclick the Cancel button's script, both inserted as given.
    webView
        .loadData(
            "<html>"
                + "<body style=\"color: %23444; background-color: %23fff\">"
                + "<h2>There was a network error.</h2>"
                + "<p>Please check your internet connection and <a href=\""
                + href
                + "\"> click here to try again</a>.</p>"
                + "<p><button onclick=\""
                + onclick
                + "\">Cancel</button></p></body>"
                + "</html>", "text/html", "utf-8");
  }

  private static final class JsBridge implements KeepClass {
    private final Runnable onClose;
    private final Activity activity;

    public JsBridge(Activity activity, Runnable onClose) {
      this.activity = activity;
      this.onClose = onClose;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so the close callback is posted to it.
     */
    @JavascriptInterface
    public void close() {
      activity.runOnUiThread(onClose);
    }

    @JavascriptInterface
    public int getVersion() {
      return 2;
    }

    @JavascriptInterface
    public void sendMail(String to, String subject, String text) {
      // Opens a mailto view with subject and body extras; startActivity throws when no app handles
      // it.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("mailto:" + to));
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      activity.startActivity(intent);
    }
  }

}
