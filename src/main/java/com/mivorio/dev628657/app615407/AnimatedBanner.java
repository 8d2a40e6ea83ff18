package com.mivorio.dev628657.app615407;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base class for a banner that is inflated into a parent view and, depending
 * on its position, slides out of view after a delay.
 */
public abstract class AnimatedBanner {
    boolean shown = false;
    boolean enabled = false;
    ViewHost host;

    protected abstract int getLayoutRes();
    protected abstract boolean shouldShow();

    protected abstract boolean bindContent(Activity activity, View root);

    protected void onAttach(Activity activity) {
    }

    protected void onResume(Activity activity) {
    }

    protected void onPause(Activity activity) {
    }

    /**
     * Returns true only when a view was inflated, bound and added. A null activity or parent,
     * shouldShow() returning false, or a failed inflate or bind all return false and leave the
     * parent untouched.
     */
    public boolean showIn(Activity activity, ViewGroup parent, int pos) {
        boolean success = false;

        if (activity != null && parent != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final int layoutRes = getLayoutRes();
            View inflated = null;
            if (shouldShow() && inflater != null) {
                // Inflated without a root, so the root's layout_ attributes are dropped and
                // addView applies the parent's default params.
                inflated = inflater.inflate(layoutRes, null);
                if (inflated != null && !bindContent(activity, inflated)) {
                    inflated = null;
                }
            }

            if (inflated != null) {
                parent.addView(inflated);

                TranslateAnimation animation;
                DelayedAnimationStart starter = null;
                // Only BOTTOM and TOP slide away, and only when animation is enabled for the
                // activity; any other position leaves the banner in place.
                if (pos == AdConfig.BannerPosition.BOTTOM) {
                    // Slide down by its own height after 20 seconds
                    if (AdConfig.BannerAnimation.isEnabled(activity)) {
                        animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f);
                        // A 500 ms slide that speeds up as it goes.
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.f));
                        animation.setAnimationListener(new AnimationCallback(inflated));
                        // The Handler binds to the calling thread's Looper, so showIn must run on
                        // a thread that has one; the slide starts 20000 ms later.
                        Handler handler = new Handler();
                        starter = new DelayedAnimationStart(inflated, animation);
                        handler.postDelayed(starter, 20000);
                    }
                } else if (pos == AdConfig.BannerPosition.TOP) {
                    // Slide up by its own height after 20 seconds
                    if (AdConfig.BannerAnimation.isEnabled(activity)) {
                        animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, -1.0f);
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.f));
                        animation.setAnimationListener(new AnimationCallback(inflated));
                        Handler handler = new Handler();
                        starter = new DelayedAnimationStart(inflated, animation);
                        handler.postDelayed(starter, 20000);
                    }
                }
                // Success does not depend on whether an animation was scheduled.
                success = true;
            }
        }

        return success;
    }
}
