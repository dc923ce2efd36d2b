/*
 * A broadcast receiver that ignores every intent, so delivering one has no effect.
 */
package com.bridario.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoOpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
