/*
 * Click handler that shows a TextView through the animator when it is GONE and hides it otherwise.
 */
package com.appbrain.core;

import android.view.View;
import android.widget.TextView;

import animation.ViewAnimator;

final class VisibilityToggleClickListener implements View.OnClickListener {
    final TextView view;
    final ViewAnimator animator;

    VisibilityToggleClickListener(TextView view,
            ViewAnimator animator) {
        this.view = view;
        this.animator = animator;
    }

    public final void onClick(View v) {
        // A view that is INVISIBLE counts as shown, so clicking it calls hide.
        boolean gone = view.getVisibility() == View.GONE;
        if (gone) {
            animator.show(view);
        } else {
            animator.hide(view);
        }
    }
}
