package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * State of a playlist manager's last request, stored by name in its prefs file and broadcast
 * with its errors.
 */
public enum PlaylistStatus {
    /**
     * Saved by constant name, so renaming or removing a constant strands the values already
     * stored.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
