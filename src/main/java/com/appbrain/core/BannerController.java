/*
 * Declares the calls a banner accepts and, in BannerHost, what it needs from its container:
 * context, sizing and limits, adding views, posting work, and visibility checks.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public interface BannerController {
    void show();
    void hide();
    void resize(int width, int height);
    void pause();
    void resume();

    public interface BannerHost {
        Context getContext();
        void setSize(int width, int height);
        void addView(View view, FrameLayout.LayoutParams layoutParams);
        void post(Runnable runnable);
        boolean isFullscreen();
        boolean isInForeground();
        boolean canShow();
        int getMaxHeight();
        int getMaxWidth();
    }
}
