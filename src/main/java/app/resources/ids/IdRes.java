/*
 * Holds a single resource ID constant, referenced as IdRes.iconId.
 */
package app.resources.ids;

public final class IdRes {
    public final static int iconId = 2131230994;
}
