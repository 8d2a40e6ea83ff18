/*
 * Because values are kept by constant name, renaming a constant makes older stored values
 * unreadable, while reordering constants changes nothing.
 */
package com.mivorio.dev628657.app615407;

/**
 * The last status of the playlist manager; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
