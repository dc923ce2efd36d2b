// Stand-in for androidx.appcompat.app.ActionBar: forwards to the framework action bar it wraps.
package androidx.appcompat.app;

import android.content.Context;

public class ActionBar {

    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    boolean wraps(android.app.ActionBar other) {
        return bar == other;
    }

    public void setDisplayOptions(int options) {
        bar.setDisplayOptions(options);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setIcon(int resId) {
        bar.setIcon(resId);
    }

    public void setLogo(int resId) {
        bar.setLogo(resId);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public Context getThemedContext() {
        return bar.getThemedContext();
    }
}
