/*
 * Declares the banner placements; CONTENT is the only value callers can pass.
 */
package com.mivorio.dev628657.app615407;

/**
 * Ad settings: where in a screen a banner is placed.
 */
public final class AdSettings {

    private AdSettings() {
    }

    /** The place of a banner in a screen. */
    public enum AdPlacement {
        CONTENT
    }
}
