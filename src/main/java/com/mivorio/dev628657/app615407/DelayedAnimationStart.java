/*
 * A Runnable that starts a fixed animation on a fixed view, for posting to run later.
 */
package com.mivorio.dev628657.app615407;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run, if the view is still attached to a window.
 */
class DelayedAnimationStart implements Runnable {
    private final View view;
    private final Animation animation;

    DelayedAnimationStart(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        // The view may have been detached by the time this runs; the animation is then skipped.
        if (ViewCompat.isAttachedToWindow(view)) {
            view.startAnimation(animation);
        }
    }
}
