/*
 * Overrides the window, layer and WebView helpers with API 11 calls. The methods are final, so
 * later levels inherit them unchanged.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

@TargetApi(11)
public class PlatformCompatV11 extends PlatformCompat {

    @Override
    public final void setHardwareAccelerated(Activity activity) {
        // Both arguments are the same flag, so only that flag is set and the window's other flags
        // keep their values.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public final void setSoftwareLayer(View v) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final void pauseWebView(WebView webView) {
        webView.onPause();
    }

    @Override
    public final void resumeWebView(WebView webView) {
        webView.onResume();
    }

}
