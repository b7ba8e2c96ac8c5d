/*
 * Constants fall into loading, expanding and saving groups, each an in-progress value followed by
 * its outcomes; since names are stored, renaming one makes valueOf throw on old data.
 */
package com.torvolix.gas;

/**
 * State of a playlist manager's last action. Stored by name() under "STATUS" in the manager's
 * preferences and sent in its broadcasts; read back with valueOf.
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
