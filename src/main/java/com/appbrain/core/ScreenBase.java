/*
 * Base for full-screen ad screens plus the ScreenController that drives them through a host's
 * lifecycle. The controller creates the screen through ScreenFactory and reports CREATED,
 * CREATION_FAILED or DISMISSED to ScreenEventRegistry under the host's "aid" argument. It forwards
 * resume, pause, stop and save-state calls to the screen. The static decorate method wraps a
 * screen's view in a border or background and adds padding that depends on screen size.
 */
package com.appbrain.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.AdSize2;
import app.support.Callback;
import app.support.DebugLog;
import app.support.DisplayUtil;
import app.support.MainThread;
import app.support.PlatformCompat;
import com.appbrain.core.ScreenEventRegistry.ScreenEvent;

/**
 * The base class of all screens.
 */
public abstract class ScreenBase {
    /**
     * Holds the current screen; a null screen means creation failed or was skipped, and every
     * lifecycle method then does nothing beyond what it does for a missing screen.
     */
    public static final class ScreenController {
        private ScreenHost host;
        private ScreenBase screen;
        /**
         * Elapsed-realtime millisecond value of the first creation; it is kept across recreation
         * through the saved "StartTime" value.
         */
        private long startTime;

        private View onCreationFailed() {
            ScreenEventRegistry.dispatch(readAdId(host),
                    ScreenEvent.CREATION_FAILED);
            return createEmptyView();
        }

        /**
         * Clearing the screen makes later lifecycle calls no-ops, and onResume then closes the
         * host.
         */
        private View createEmptyView() {
            screen = null;
            return new View(host.getActivity());
        }

        public final View getScreenView() {
            return screen == null ? null : screen.getContentView();
        }

        /**
         * Must be called first, since it sets the host that every other controller method reads. A
         * disabled SDK, a null screen or a null or throwing createView all give an empty view and
         * a CREATION_FAILED event. A finishing host gives an empty view with no event.
         */
        public final View create(ScreenHost newHost, Bundle savedInstanceState) {
            host = newHost;
            if (!SettingsStore.getInstance().isEnabled()) {
                return onCreationFailed();
            }

            // Stop when the activity is finishing.
            if (newHost.isFinishing()) {
                return createEmptyView();
            }

            ScreenBase newScreen = ScreenFactory.createScreen(newHost);
            screen = newScreen;
            if (newScreen == null) {
                return onCreationFailed();

            }
            View view = null;
            try {
                view = newScreen.createView(
                        newHost.getArguments(), savedInstanceState);
            } catch (Exception e) {
                DebugLog.logError("Creating AppBrainScreen", e);
            }
            if (view == null) {
                return onCreationFailed();
            }

            // Only a fresh creation sets the start time, runs the static callback and reports
            // CREATED; a recreation reuses the saved time, so it reports nothing.
            if (savedInstanceState == null) {
                startTime = SystemClock.elapsedRealtime();
                if (callback != null) {
                    callback.onResult(newScreen);
                }
                ScreenEventRegistry.dispatch(readAdId(host),
                        ScreenEvent.CREATED);
            } else {
                startTime = savedInstanceState.getLong("StartTime");
            }
            return view;
        }

        public final void saveState(Bundle outState) {
            outState.putLong("StartTime", startTime);
            ScreenBase s = screen;
            if (s != null) {
                s.onSaveState(outState);
            }
        }

        /**
         * Reports whether the screen should still be shown: always while loading, never when it is
         * not ready, and otherwise only within the "bbt" window.
         */
        public final boolean isValid() {
            ScreenBase s = screen;
            if (s != null) {
                if (s.isLoading()) {
                    return true;
                }
                if (!s.isReadyToShow()) {
                    return false;
                }
                // Only within the "bbt" period after the screen was started.
                return SystemClock.elapsedRealtime() < startTime
                        + FeatureFlags.getLong("bbt", 3000);
            }
            return false;

        }

        public final void onResume() {
            ScreenBase s = screen;
            // A missing screen is only expected when the SDK is disabled; the host is closed
            // either way.
            if (s == null) {
                DebugLog.checkCondition(!SettingsStore.getInstance().isEnabled(),
                        "Resume AppBrainScreen without screen set while"
                                + " SDK enabled");
                host.close();
            } else {
                s.getScreenName();
                s.onResume();
            }
        }

        public final void onPause() {
            ScreenBase s = screen;
            if (s != null) {
                // The same check runs in onPause, onHidden and onDestroy; the dismissed flag keeps
                // DISMISSED to at most one dispatch per screen, and markDismissed suppresses it
                // entirely.
                if (!s.dismissed && s.isClosed()) {
                    s.dismissed = true;
                    ScreenEventRegistry.dispatch(readAdId(s.host),
                            ScreenEvent.DISMISSED);
                }
                s.getScreenName();
                s.onPause();
            }
        }

        public final void onHidden() {
            ScreenBase s = screen;
            if (s != null) {
                if (!s.dismissed && s.isClosed()) {
                    s.dismissed = true;
                    ScreenEventRegistry.dispatch(readAdId(s.host),
                            ScreenEvent.DISMISSED);
                }
            }
        }

        public final void onDestroy() {
            ScreenBase s = screen;
            if (s != null) {
                if (!s.dismissed && s.isClosed()) {
                    s.dismissed = true;
                    ScreenEventRegistry.dispatch(readAdId(s.host),
                            ScreenEvent.DISMISSED);
                }
                s.getScreenName();
                s.onStop();
            }
        }
    }

    /**
     * Common methods of all supported hosts.
     */
    public interface ScreenHost {
        public boolean isFinishing();

        public boolean isBound();

        public Activity getActivity();

        public void close();

        public boolean isClosed();

        public Bundle getArguments();
    }

    /**
     * The static style overrides are read by decorate; a zero resource id or a null border style
     * or colour falls back to the next option.
     */
    private static volatile int backgroundResId;
    private static volatile AdSize2 borderStyle;
    private static volatile Integer strokeColor;
    /**
     * Called with each newly created screen on a fresh creation only.
     */
    private static Callback callback;
    private final ScreenHost host;
    private final Context context;
    /**
     * Set once DISMISSED has been dispatched, or through markDismissed.
     */
    private boolean dismissed;

    protected ScreenBase(ScreenHost host) {
        this.host = host;
        context = ScreenFactory.createContext(host.getActivity());
        getScreenName();
    }

    protected abstract View createView(Bundle args, Bundle savedInstanceState);

    /**
     * Either a background resource or a non-NONE border makes a FrameLayout wrapper, and a
     * resource takes precedence over a border. Without either, the view's own background gets
     * rounded corners instead. Either way the result goes through ScreenFactory.wrapView and then
     * gets padding.
     */
    @SuppressWarnings("deprecation")
    public static View decorate(View v) {
        v.setMinimumWidth(DisplayUtil.dpToPxRounded(288));
        FrameLayout view = null;
        if (backgroundResId != 0) {
            // Use the resource, don't do anything else.
            view = new FrameLayout(v.getContext());
            view.setBackgroundResource(backgroundResId);
            view.addView(v, FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
        } else {
            Context ctx = v.getContext();

            // A style set here takes priority over the one from JobIdConfig; the same holds for
            // the stroke colour.
            AdSize2 bs = borderStyle != null ? borderStyle : JobIdConfig.getInstance()
                    .getBorderStyle();
            if (bs != null && bs != AdSize2.NONE) {
                ctx = v.getContext();
                // Border
                int color = strokeColor != null ? strokeColor : JobIdConfig
                        .getInstance().getBorderColor();
                int strokeWidth = DisplayUtil.dpToPxRounded(bs.dpValue);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                // The child is inset by the stroke width on all sides so the content does not
                // cover the border.
                lp.setMargins(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
                GradientDrawable background = new GradientDrawable();
                background.setStroke(strokeWidth, color);
                // The corner radius is a quarter of the stroke: a 4 px stroke gives 1 px corners.
                background.setCornerRadius(strokeWidth / 4f);
                view = new FrameLayout(ctx);
                PlatformCompat.getInstance().setBackground(view, background);
                view.addView(v, lp);
            }
        }

        if (view != null) {
            // The wrapper replaces the view
            v = view;
        } else {
            // Look at the background of the view
            Drawable d = v.getBackground();
            // For a layered background only the first layer is checked and rounded.
            if (d instanceof LayerDrawable) {
                if (((LayerDrawable) d).getNumberOfLayers() > 0) {
                    d = ((LayerDrawable) d).getDrawable(0);
                }
            }
            // A plain colour is swapped for a GradientDrawable of the same colour so that a corner
            // radius can be applied.
            if (d instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) d;
                d = new GradientDrawable();
                ((GradientDrawable) d).setColor(cd.getColor());
                PlatformCompat.getInstance().setBackground(v, d);
            }

            if (d instanceof GradientDrawable) {
                // Add a small corner radius.
                ((GradientDrawable) d).setCornerRadius(DisplayUtil
                        .dpToPxRounded(2));
            }
        }

        // The padding depends on the screen size
        int smallestWidthDp = v.getContext().getResources().getConfiguration().smallestScreenWidthDp;
        float paddingDp;
        if (MainThread.isLargeScreen(v.getContext())) {
            paddingDp = 32;
        } else if (smallestWidthDp >= 360) {
            paddingDp = 16;
        } else {
            paddingDp = 8;
        }
        int padding = DisplayUtil.dpToPxRounded(paddingDp);

        // Padding is applied after wrapping, so it lands on the view that is returned.
        v = ScreenFactory.wrapView(v);
        v.setPadding(padding, padding, padding, padding);
        return v;
    }

    /**
     * Returns -1 when the host has no "aid" argument, and ScreenEventRegistry.dispatch ignores
     * that id.
     */
    private static int readAdId(ScreenHost host) {
        return host.getArguments().getInt("aid", -1);
    }

    protected View getContentView() {
        return null;
    }

    protected boolean isLoading() {
        return false;
    }

    protected boolean isReadyToShow() {
        return false;
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected final int getAdId() {
        return readAdId(host);
    }

    /**
     * The screen name that describes this screen.
     */
    protected abstract String getScreenName();

    protected final Context getContext() {
        return context;
    }


    protected final Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Only closes the host when it is not already closed.
     */
    protected void close() {
        if (!host.isClosed()) {
            host.close();
        }
    }

    protected final void markDismissed() {
        dismissed = true;
    }

    protected final boolean isClosed() {
        return host.isClosed();
    }

    protected final boolean isHostReady() {
        return host.isBound();
    }

}
