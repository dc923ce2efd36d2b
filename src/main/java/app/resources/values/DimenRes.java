/*
 * Holds two dimension resource ID constants for dialog padding and margin.
 */
package app.resources.values;

public final class DimenRes {
    public final static int dialogPadding = 2131165325;
    public final static int dialogMargin = 2131165326;
}
