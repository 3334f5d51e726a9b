/*
 * CustomizeItem calls onChanged each time it refreshes its value label.
 */
package com.ixnotix.topbrewer.ui;

public interface OnCustomizeItemChangedListener {
    void onChanged();
}
