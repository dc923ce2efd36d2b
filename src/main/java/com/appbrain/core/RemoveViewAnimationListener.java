/*
 * Ends the bubble sequence: when the fade-out finishes it puts the anchor's original text back on
 * the bubble and detaches it from the root layout.
 */
package com.appbrain.core;

import android.view.animation.Animation;

final class RemoveViewAnimationListener implements Animation.AnimationListener {
    final FadeOutRunnable fadeOut;

    RemoveViewAnimationListener(FadeOutRunnable fadeOut) {
        this.fadeOut = fadeOut;
    }

    public final void onAnimationEnd(Animation animation) {
        // Restoring the text first means the same bubble view shows the right text when a later
        // click re-adds it.
        fadeOut.swapListener.bubbleListener.bubble.setText(
                fadeOut.swapListener.originalText);
        BubbleClickListener bubbleListener =
                fadeOut.swapListener.bubbleListener;
        // Once detached, getParent() returns null, so BubbleClickListener accepts the next click.
        bubbleListener.root.removeView(bubbleListener.bubble);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
