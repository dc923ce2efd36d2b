/*
 * Holds a single string resource ID constant, referenced as StringRes.appName.
 */
package app.resources.strings;

public final class StringRes {
    public final static int appName = 2131951735;
}
