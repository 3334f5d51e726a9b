/*
 * Receives the edited text when the name dialog's OK label is tapped.
 */
package com.ixnotix.topbrewer.ui;

public interface OnNameChangeListener {
    void onNameChanged(String customName);
}
