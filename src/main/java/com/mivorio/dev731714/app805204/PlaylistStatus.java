package com.mivorio.dev731714.app805204;

/**
 * Status of a PlaylistManager's last action; persisted by name().
 */
public enum PlaylistStatus {
    /**
     * Persisted by name(), so renaming a constant changes stored values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
