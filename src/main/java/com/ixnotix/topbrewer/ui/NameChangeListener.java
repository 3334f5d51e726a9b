/*
 * Callback that receives a single custom name string.
 */
package com.ixnotix.topbrewer.ui;

public interface NameChangeListener {
    void onNameChanged(String customName);
}
