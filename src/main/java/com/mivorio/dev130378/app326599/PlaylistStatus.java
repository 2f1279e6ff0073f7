package com.mivorio.dev130378.app326599;

/**
 * What a playlist manager is doing or last did. The names are stored in shared preferences and
 * sent with broadcasts, then read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
