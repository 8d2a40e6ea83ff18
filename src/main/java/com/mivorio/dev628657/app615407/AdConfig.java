/*
 * Groups banner settings: positions as plain int codes, and the slide-away switch read from a
 * boolean resource, so resource qualifiers can set it per configuration.
 */
package com.mivorio.dev628657.app615407;

import android.app.Activity;

/**
 * Banner configuration: positions and whether banners slide away.
 */
public final class AdConfig {

    private AdConfig() {
    }

    /** Banner positions; only TOP and BOTTOM slide away. */
    public static final class BannerPosition {
        public static final int TOP = 1;
        public static final int BOTTOM = 2;

        private BannerPosition() {
        }
    }

    /** Whether a banner slides out of view after its delay (R.bool.banner_animation_enabled). */
    public static final class BannerAnimation {

        private BannerAnimation() {
        }

        public static boolean isEnabled(Activity activity) {
            // Read from resources on every call; nothing is cached.
            return activity.getResources().getBoolean(R.bool.banner_animation_enabled);
        }
    }
}
