/*
 * Names each load, expand and save step with its outcome, plus UNKNOWN for an unset status.
 */
package com.valterio.alanwalker.offline;

/**
 * The playlist managers' last step and its outcome. The name is stored in their preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
