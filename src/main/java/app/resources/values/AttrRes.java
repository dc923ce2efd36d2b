/*
 * Holds three attribute resource ID constants for theme, style and layout.
 */
package app.resources.values;

public final class AttrRes {
    public final static int attrTheme = 2130968669;
    public final static int attrStyle = 2130969255;
    public final static int attrLayout = 2130969490;
}
