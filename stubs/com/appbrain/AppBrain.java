// Stand-in for the ad SDK's start call: there is no ad SDK here, so there is nothing to start.
package com.appbrain;

import android.content.Context;

public final class AppBrain {

    private AppBrain() {
    }

    public static void init(Context context) {
    }
}
