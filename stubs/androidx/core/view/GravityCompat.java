// Stand-in for androidx.core.view.GravityCompat: the framework's relative START gravity.
package androidx.core.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
