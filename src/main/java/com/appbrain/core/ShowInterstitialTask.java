/*
 * Carries the arguments captured when InterstitialLoader.show succeeds and passes them unchanged
 * to ScreenFactory.showScreen when run; by then the loader's state is already set to showing. The
 * listener is the loader's current proxy, so screen callbacks feed back into the loader's state
 * machine.
 */
package com.appbrain.core;

import android.app.Activity;
import app.ads.InterstitialListener;
import proto.AdFormat2;

final class ShowInterstitialTask implements Runnable {
    final Activity activity;
    /**
     * True when show received a non-null targeting rule.
     */
    final boolean hasTargeting;
    final ProfileSaver options;
    final mediation.InterstitialLoader mediator;
    final InterstitialListener listener;
    final AdFormat2 format;
    final double amount;

    ShowInterstitialTask(Activity activity, boolean hasTargeting, ProfileSaver options,
            InterstitialListener listener, mediation.InterstitialLoader mediator, double amount,
            AdFormat2 format) {
        this.activity = activity;
        this.hasTargeting = hasTargeting;
        this.options = options;
        this.listener = listener;
        this.mediator = mediator;
        this.amount = amount;
        this.format = format;
    }

    @Override
    public final void run() {
        ScreenFactory.showScreen(activity, hasTargeting, options, listener, mediator, amount,
                format);
    }
}
