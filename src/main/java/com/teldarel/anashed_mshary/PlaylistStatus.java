/*
 * Lists the manager's status values, grouped by the load, expand and save phases with their
 * in-progress, done, cancelled and error outcomes.
 */
package com.teldarel.anashed_mshary;

/**
 * State of the playlist manager's last operation, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
