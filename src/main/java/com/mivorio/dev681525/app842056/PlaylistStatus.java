package com.mivorio.dev681525.app842056;

/**
 * Status of a playlist manager, persisted by name under the manager's "STATUS" preference and
 * broadcast as its extra.STATUS.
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
