/*
 * Animation listener bound to one view; only the end event matters, and start and repeat do
 * nothing.
 */
package com.mivorio.dev628657.app615407;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view when its slide-out animation ends, so it does not snap back into place.
 */
class AnimationCallback implements Animation.AnimationListener {
    private final View view;

    AnimationCallback(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view's space in the layout is freed too.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
