/*
 * Click handler that lays a bubble TextView exactly over an anchor view inside a root
 * RelativeLayout, then animates it and swaps its text. TextSwapAnimationListener sets the new
 * text, FadeOutRunnable later fades the bubble out, and RemoveViewAnimationListener restores the
 * old text and detaches it, which re-enables this handler.
 */
package com.appbrain.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import animation.ViewAnimator;

final class BubbleClickListener implements View.OnClickListener {
    final TextView bubble;
    final TextView anchor;
    final RelativeLayout root;
    final ViewAnimator animator;

    BubbleClickListener(TextView bubble, TextView anchor,
            RelativeLayout root, ViewAnimator animator) {
        this.bubble = bubble;
        this.anchor = anchor;
        this.root = root;
        this.animator = animator;
    }

    public final void onClick(View v) {
        // A bubble still attached means the previous animate, wait and fade chain has not
        // finished, so the click is ignored.
        if (bubble.getParent() != null) {
            return;
        }
        // Sum up the anchor's margins relative to the root layout
        ViewGroup parent = (ViewGroup) anchor.getParent();
        int l = anchor.getLeft();
        int t = anchor.getTop();
        // Right and bottom margins are gaps to the parent's far edges: with a parent 300 px wide
        // and the anchor's right edge at 250, r starts at 50.
        int r = parent.getWidth() - anchor.getRight();
        int b = parent.getHeight() - anchor.getBottom();
        // Adds each ancestor's offsets and gaps up to root, so root must be an ancestor of the
        // anchor.
        while (parent != root) {
            ViewGroup gp = (ViewGroup) parent.getParent();
            l += parent.getLeft();
            t += parent.getTop();
            r += gp.getWidth() - parent.getRight();
            b += gp.getHeight() - parent.getBottom();
            parent = gp;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        lp.leftMargin = l;
        lp.topMargin = t;
        lp.rightMargin = r;
        lp.bottomMargin = b;
        bubble.setLayoutParams(lp);
        root.addView(bubble);
        bubble.requestLayout();

        String language = root.getResources().getConfiguration().locale
                .getLanguage();
        String before = anchor.getText().toString();
        String after = StringResources.getString(17, language);

        // The anchor's current text is kept so it can be restored after the fade-out.
        animator.moveTo(bubble, 0, 0, 0, 0,
                new TextSwapAnimationListener(this, after, before));
    }
}
