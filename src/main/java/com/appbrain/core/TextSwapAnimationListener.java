/*
 * Runs when the bubble's move animation ends: it shows the replacement text, then posts a
 * FadeOutRunnable on the bubble to run after 10 seconds.
 */
package com.appbrain.core;

import android.view.animation.Animation;

final class TextSwapAnimationListener implements Animation.AnimationListener {
    final BubbleClickListener bubbleListener;
    final String swapText;
    final String originalText;

    TextSwapAnimationListener(BubbleClickListener listener,
            String swapText, String originalText) {
        this.bubbleListener = listener;
        this.swapText = swapText;
        this.originalText = originalText;
    }

    public final void onAnimationEnd(Animation animation) {
        bubbleListener.bubble.setText(swapText);
        // The original text stays in this object so that RemoveViewAnimationListener can restore
        // it after the fade.
        bubbleListener.bubble.postDelayed(new FadeOutRunnable(this),
                10000L);

    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
