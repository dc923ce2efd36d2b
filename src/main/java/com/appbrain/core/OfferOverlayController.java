/*
 * Manages a single web overlay inside a banner host. It creates the overlay on demand, adds the
 * overlay's loaded view centered in the host, and releases it on completion, on retry or when the
 * host can no longer show it. The overlay's callbacks drive the flow: a loaded view pauses the
 * banner config, while a null view or completion removes the overlay, and completion also notifies
 * the listener. The overlay field is the shared state, and tryShowOverlay creates a new overlay
 * only when none exists and the host is not fullscreen.
 */
package com.appbrain.core;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mediation.WebOverlay;
import mediation.WebOverlay.OverlayListener;

/**
 * Handles the display, removal and pausing of a WebOverlay inside of a BannerHost.
 */
public final class OfferOverlayController implements BannerController {
    private final BannerHost host;
    private final BannerConfig panel;
    private final Listener listener;
    private int width;
    private int height;

    private final OverlayListener callbacks = new OverlayListener() {
        @Override
        public final void onRetry() {
            // Releasing first clears the overlay field, so tryShowOverlay can create a fresh
            // overlay.
            hideOverlay();
            tryShowOverlay();
        }

        @Override
        public final void onComplete() {
            hideOverlay();
            listener.onReady();
        }

        @Override
        public final void onDestroyRequested() {
            panel.destroy();
        }

        @Override
        public final void onViewLoaded(View view) {
            if (view == null) {
                hideOverlay();
            } else {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                FrameLayout.LayoutParams params;
                if (layoutParams == null) {
                    // A view without layout params fills the host's width and sizes its height to
                    // its content.
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new FrameLayout.LayoutParams(layoutParams);
                }
                params.gravity = Gravity.CENTER;
                host.addView(view, params);
            }
            // The banner stays paused only while an overlay view is in the host.
            panel.setPaused(view != null);
        }
    };

    private WebOverlay overlay;

    public interface Listener {
        void onReady();
    }

    public OfferOverlayController(final BannerHost host, final BannerConfig defaultConfig, final Listener listener) {
        super();
        this.host = host;
        this.panel = defaultConfig;
        this.listener = listener;
    }

    private boolean tryShowOverlay() {
        //returns whether an overlay was created
        if (!host.canShow()) {
            hideOverlay();
            return false;
        }

        if (overlay == null && !host.isFullscreen()) {
            overlay = WebOverlay.create(host.getContext(), panel.getAdId(), callbacks);
            return true;
        }
        return false;
    }

    private void hideOverlay() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
            host.addView(null, null);
        }
    }

    @Override
    public final void show() {
        tryShowOverlay();
    }

    // keeps the last non-zero measured size when the host measures to zero
    @Override
    public final void resize(final int widthSpec, final int heightSpec) {
        host.setSize(widthSpec, heightSpec);
        int maxWidth = host.getMaxWidth();
        int visibleWidth = 0;
        // A zero max width with a positive remembered width means the host just measured to zero.
        // For example, a remembered width of 320 followed by a max width of 0 re-measures with an
        // EXACTLY spec of 320.
        if (maxWidth == 0 && width > 0) {
            visibleWidth = 1;
        }
        // maxWidth is reused here to hold the max height.
        maxWidth = host.getMaxHeight();
        int visibleHeight = 0;
        if (maxWidth == 0 && height > 0) {
            visibleHeight = 1;
        }
        if (visibleWidth != 0 || visibleHeight != 0) {
            maxWidth = widthSpec;
            if (visibleWidth != 0) {
                maxWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            }
            // visibleWidth is reused here to hold the height spec for the second measure.
            visibleWidth = heightSpec;
            if (visibleHeight != 0) {
                visibleWidth = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            }
            host.setSize(maxWidth, visibleWidth);
        }
        // Remembers the final measured size for the next call.
        width = host.getMaxWidth();
        height = host.getMaxHeight();
    }

    @Override
    public final void hide() {
        // Makes sure an overlay exists where possible, then starts it.
        tryShowOverlay();
        if (overlay != null) {
            overlay.start();
        }
    }

    @Override
    public final void pause() {
        if (overlay != null) {
            overlay.stop();
        }
    }

    @Override
    public final void resume() {
        // When no new overlay was created, the banner is unpaused if there is no overlay at all,
        // and stays paused if the existing overlay already has a view.
        if (!tryShowOverlay()) {
            if (overlay == null) {
                panel.setPaused(false);
                return;
            }
            if (overlay.hasView()) {
                panel.setPaused(true);
            }
        }
    }

}
