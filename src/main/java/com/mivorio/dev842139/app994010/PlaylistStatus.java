/*
 * Enumerates the phases a playlist manager reports, loading, expanding and saving, each with its
 * own error and cancelled outcome.
 */
package com.mivorio.dev842139.app994010;

/**
 * Status of a playlist manager. The names are stored in preferences and sent in broadcasts,
 * and read back with valueOf.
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
