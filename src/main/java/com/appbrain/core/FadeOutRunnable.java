/*
 * Posted by TextSwapAnimationListener after the swap delay; it fades the bubble from opaque to
 * transparent over 200 ms and hands the end of the fade to RemoveViewAnimationListener.
 */
package com.appbrain.core;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

final class FadeOutRunnable implements Runnable {
    final TextSwapAnimationListener swapListener;

    FadeOutRunnable(TextSwapAnimationListener listener) {
        this.swapListener = listener;
    }

    public final void run() {
        View view = swapListener.bubbleListener.bubble;
        Animation.AnimationListener listener = new RemoveViewAnimationListener(this);

        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(200L);
        a.startNow();
        a.setAnimationListener(listener);
        view.startAnimation(a);
    }
}
