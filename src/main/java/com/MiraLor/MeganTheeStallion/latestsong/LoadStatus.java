package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * The state of a playlist service's latest LOAD, EXPAND or SAVE. The services persist it by
 * name, and readStatus gives it back.
 */
public enum LoadStatus {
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
