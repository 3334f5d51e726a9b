/*
 * Lets a listener learn that a given fragment has become visible.
 */
package com.ixnotix.topbrewer.fragments;

import android.app.Fragment;

public interface TabSelectedListener {
    void fragmentVisible(Fragment fragment);
}
