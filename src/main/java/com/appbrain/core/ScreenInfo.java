package com.appbrain.core;

import android.util.DisplayMetrics;

import app.support.AgentInfo;

/**
 * Contains metrics about the screen size and density.
 */
public final class ScreenInfo {
    private final int densityDpi;

    private final int heightDp;

    private final int widthDp;

    /**
     * Creates a ScreenInfo with the given values.
     */
    private ScreenInfo(int widthDp, int heightDp, int densityDpi) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.densityDpi = densityDpi;
    }

    /**
     * Creates a ScreenInfo representing the information gleaned from the current display metrics.
     */
    public static ScreenInfo fromDisplayMetrics() {
        DisplayMetrics metrics = AgentInfo.getContext().getResources().getDisplayMetrics();
        // Pixels divided by density, truncated toward zero: 1080 px at density 2.625 gives 411 dp.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        int heightDp = (int) (metrics.heightPixels / metrics.density);
        return new ScreenInfo(widthDp, heightDp, metrics.densityDpi);
    }

    /**
     * Returns the width of the app area in DIPs.
     */
    public final int getWidthDp() {
        return widthDp;
    }

    /**
     * Returns the height of the app area in DIPs.
     */
    public final int getHeightDp() {
        return heightDp;
    }

    /**
     * Returns the density of the screen in dpi, as reported by the display metrics.
     */
    public final int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Returns the smallest width of the app area in DIPs.
     */
    public final int getSmallestWidthDp() {
        // The smaller side in any orientation: 411 x 731 gives 411.
        return Math.min(widthDp, heightDp);
    }
}
