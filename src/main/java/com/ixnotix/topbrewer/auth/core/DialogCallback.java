/*
 * The sign-in dialog uses this to tell its host that the user cancelled it.
 */
package com.ixnotix.topbrewer.auth.core;

public interface DialogCallback {
	void onDialogCancelled();
}
