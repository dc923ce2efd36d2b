package app.core;

/**
 * How an interstitial controller is showing its ad; NONE until one is shown.
 */
public enum DisplayMode {
    NONE
}
