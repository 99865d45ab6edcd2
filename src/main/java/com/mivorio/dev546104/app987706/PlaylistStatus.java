/*
 * Stages of loading, expanding and saving a playlist, each with progress, success, cancelled or
 * error outcomes.
 */
package com.mivorio.dev546104.app987706;

/** Where a playlist manager's last load, expansion or save stands; kept in its preferences by name. */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
