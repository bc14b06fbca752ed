/*
 * Lists the states the playlist goes through while loading, saving and expanding, with their error
 * and cancelled outcomes.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * The states of the app's playlist, stored by name in the playlist manager's shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
