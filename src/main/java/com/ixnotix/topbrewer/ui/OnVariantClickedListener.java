/*
 * Receives the list position of the variant tapped in the selector dialog.
 */
package com.ixnotix.topbrewer.ui;

public interface OnVariantClickedListener {
    void onItemClicked(int position);
}
