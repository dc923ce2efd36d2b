/*
 * Single-method callback interface through which an Activity instance is delivered to the
 * implementer.
 */
package app.core;

import android.app.Activity;

public interface ActivityReadyListener {
    void onActivityAvailable(Activity activity);
}
