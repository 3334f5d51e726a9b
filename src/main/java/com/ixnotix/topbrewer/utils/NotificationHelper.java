/*
 * Holds a context and a NotificationManager for the generated subclass to fill in; newNotification
 * takes a title and posts nothing.
 */
package com.ixnotix.topbrewer.utils;

import android.app.NotificationManager;
import android.content.Context;

@SuppressWarnings("unused")
public class NotificationHelper {

    protected Context _context;

    protected NotificationManager _notificationManager;

    @SuppressWarnings("deprecation")
    public void newNotification(String title) {
        // Intentionally does nothing.
    }

}
