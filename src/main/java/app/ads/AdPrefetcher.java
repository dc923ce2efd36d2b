/*
 * Queues ad prefetching on the main thread and returns before that work runs.
 */
package app.ads;

import android.content.Context;

import com.appbrain.core.g1_2;

import app.support.MainThread;

public class AdPrefetcher {
    public static void prefetch(final Context context) {
        MainThread.post(new Runnable() {
            public final void run() {
                g1_2.b().e(context, true);
            }
        });
    }
}
