package com.ixnotix.topbrewer.auth.core;

/**
 * Firebase error and success status/reason code definitions.
 */
public enum FirebaseResponse {
	/**
	 * Declaration order fixes ordinal(), so append new codes at the end if ordinals are ever
	 * stored.
	 */
	WRONG_CREDENTIALS,
	PROVIDER_NOT_ENABLED,
	LOGIN_CANCELLED,
	MISC_PROVIDER_ERROR,
	INVALID_PROVIDER_APP_ID,
	INVALID_PROVIDER_APP_KEY,
	MISSING_PROVIDER_APP_ID,
	MISSING_PROVIDER_APP_KEY
}
