// Stand-in for androidx.appcompat.app.AppCompatActivity: a framework Activity whose support
// action bar wraps the window's framework action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    /**
     * The framework action bar of this window, wrapped; null when the theme gives none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || !supportActionBar.wraps(bar)) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }
}
