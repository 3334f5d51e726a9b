/*
 * Callback interface with a single no-argument change notification.
 */
package com.ixnotix.topbrewer.ui;

public interface CustomizeItemChangedListener {
    void onChanged();
}
