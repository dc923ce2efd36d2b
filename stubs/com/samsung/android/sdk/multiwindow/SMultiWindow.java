// Stand-in for com.samsung.android.sdk.multiwindow.SMultiWindow: this host has no Samsung
// multi-window, so initialize always throws, as callers expect on such devices.
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {

    public void initialize(Context context) throws Exception {
        throw new Exception("Samsung multi-window is not supported on this device");
    }
}
