/*
 * Builds reveal animations for a RevealView. createRevealAnimator plays an ObjectAnimator on the
 * view's RevealInfo property together with a platform circular reveal, both aimed at the same
 * center and maxRadius. createRevealListener forwards animation start and end to the view's
 * onRevealStart and onRevealEnd. The target must already hold a non-null RevealInfo, whose radius
 * becomes the start radius.
 */
package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class RevealAnimations {

    public static Animator createRevealAnimator(final RevealView target, float x, float y,
                                                float maxRadius) {
        // Create the animator
        ObjectAnimator revealAnimator = ObjectAnimator.ofObject(target, RevealView.RevealProperty.REVEAL_INFO,
                RevealView.RevealEvaluator.EVALUATOR, new RevealView.RevealInfo(x, y, maxRadius));

        // Create the circular reveal
        RevealView.RevealInfo revealInfo = target.getRevealInfo();
        if (revealInfo == null)
            throw new IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this.");
        // The current radius is the start radius; for example, a stored radius of 0 with maxRadius
        // 300 grows the clip from 0 to 300.
        float startRadius = revealInfo.radius;
        // The cast requires the target to be a View, or a ClassCastException is thrown. The center
        // is truncated to int here, so an x of 10.7 clips at 10 while the property animator keeps
        // 10.7.
        Animator circularReveal =
                ViewAnimationUtils.createCircularReveal((View) target, (int) x, (int) y, startRadius, maxRadius);

        // Combine the two
        AnimatorSet animatorSet = new AnimatorSet();
        // playTogether starts the property animator and the circular reveal at the same moment.
        animatorSet.playTogether(revealAnimator, circularReveal);

        return animatorSet;
    }

    /**
     * The returned listener is not attached by this method; the caller must add it to an animator,
     * such as the set returned above.
     */
    public static Animator.AnimatorListener createRevealListener(final RevealView target) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                target.onRevealEnd();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                target.onRevealStart();
            }

        };

    }

}
