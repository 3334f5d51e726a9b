/*
 * Queries whether a given activity is currently started or resumed.
 */
package com.ixnotix.topbrewer.services.observer;

import android.app.Activity;

public interface ActivityStack {

    public boolean isResumed(final Activity activity);

    public boolean isStarted(final Activity activity);
    
}
