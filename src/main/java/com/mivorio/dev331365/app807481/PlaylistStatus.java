/*
 * Lists the states of a playlist job's load, expand and save phases with their outcomes, plus
 * UNKNOWN.
 */
package com.mivorio.dev331365.app807481;

/**
 * The state of a playlist manager's last job, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
