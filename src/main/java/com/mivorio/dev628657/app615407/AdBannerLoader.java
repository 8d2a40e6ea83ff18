/*
 * Puts one placeholder banner into a screen's container: PlaceholderBanner tells AnimatedBanner
 * which layout to show and always agrees to show it, and loadBanner hands it to showIn with the
 * bottom position.
 */
package com.mivorio.dev628657.app615407;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network exists here. The loader shows the app's own
 * placeholder banner (R.layout.ad_banner, the word "Ad") through an AnimatedBanner at the bottom
 * position, so it slides away after its delay when banner animation is enabled.
 */
public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    /** The placeholder banner. */
    static class PlaceholderBanner extends AnimatedBanner {
        @Override
        protected int getLayoutRes() {
            return R.layout.ad_banner;
        }

        @Override
        protected boolean shouldShow() {
            return true;
        }

        @Override
        protected boolean bindContent(Activity activity, View root) {
            return true;
        }
    }

    /** Adds the banner to the container; a null container or one already holding it is left alone. */
    public static void loadBanner(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
        // Looking for R.id.ad_banner among the container's views first keeps repeated calls from
        // stacking a second banner in the same container.
        if (container != null && container.findViewById(R.id.ad_banner) == null) {
            // A new PlaceholderBanner each time, since the loader keeps no banner between calls.
            new PlaceholderBanner().showIn(activity, container, AdConfig.BannerPosition.BOTTOM);
        }
    }

    /** Resets the loading state; the placeholder keeps none, so there is nothing to reset. */
    public static void reset() {
    }
}
