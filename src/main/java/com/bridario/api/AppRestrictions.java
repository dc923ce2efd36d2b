/*
 * Keeps one lazily created instance that reads this app's managed configuration from
 * RestrictionsManager and only logs which keys are set, or none. Nothing is stored or returned to
 * callers.
 */
package com.bridario.api;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads the restrictions an administrator set for this app (managed configuration).
 */
public class AppRestrictions {
    private static AppRestrictions instance;

    private AppRestrictions() {
    }

    public static AppRestrictions getInstance(Context context) {
        if (instance == null)
            instance = new AppRestrictions();
        return instance;
    }

    public void checkRestrictions(Context context) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // With no restrictions service the bundle is null, which is logged as none, the same as an
        // empty bundle.
        Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
        Log.d("Restrictions", "app restrictions: " + (restrictions == null || restrictions.isEmpty() ? "none" : restrictions.keySet()));
    }
}
