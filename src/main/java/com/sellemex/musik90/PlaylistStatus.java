package com.sellemex.musik90;

/**
 * Status of the playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming or reordering constants may change how saved statuses read back.
     */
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
