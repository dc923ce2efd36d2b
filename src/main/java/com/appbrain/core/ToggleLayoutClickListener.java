/*
 * Click handler that animates a target view between zero margins and one fixed set of margins
 * given at construction, so each click reverses the one before.
 */
package com.appbrain.core;

import android.view.View;
import android.view.ViewGroup;

import animation.ViewAnimator;

/**
 * Toggles the view specified to be displaced by the margins or back to 0.
 */
final class ToggleLayoutClickListener implements View.OnClickListener {
    final View target;
    final ViewAnimator animator;
    final int marginLeft;
    final int marginTop;
    final int marginRight;
    final int marginBottom;

    ToggleLayoutClickListener(View target, ViewAnimator animator, int left,
            int top, int right, int bottom) {
        this.target = target;
        this.animator = animator;
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    public final void onClick(View v) {
        // Requires the target's layout params to be MarginLayoutParams; any other type makes this
        // cast throw.
        int leftMargin = ((ViewGroup.MarginLayoutParams) target.getLayoutParams())
                .leftMargin;
        // Only the left margin decides the state. If marginLeft is 0 the view always counts as
        // undisplaced, so every click moves it to the same margins again.
        boolean displaced = leftMargin != 0;
        if (displaced) {
            // move back
            animator.moveTo(target, 0, 0, 0, 0, null);
        } else {
            animator.moveTo(target, marginLeft, marginTop, marginRight,
                    marginBottom, null);
        }
    }

}
