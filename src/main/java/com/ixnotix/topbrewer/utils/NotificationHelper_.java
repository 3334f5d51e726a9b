/*
 * A lazily created app-wide singleton subclass of NotificationHelper. The first getInstance_ call
 * builds it from the application context, and init_ fills the inherited notification manager and
 * context fields before the instance is returned. Later calls return the same instance and ignore
 * their context argument.
 */
package com.ixnotix.topbrewer.utils;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationHelper_
    extends NotificationHelper
{

    private Context context_;
    private Object rootFragment_;

    private static NotificationHelper_ instance_;

    private NotificationHelper_(Context context) {
    	super();
        context_ = context;
    }

    private NotificationHelper_(Context context, Object rootFragment) {
    	super();
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static NotificationHelper_ getInstance_(Context context_) {
        if (instance_ == null) {
            // The current view notifier is replaced with null while the instance is built and then
            // restored, so its construction does not register with whatever notifier the caller
            // has active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Storing the application context rather than the caller's keeps the long-lived
            // singleton from holding an Activity.
            instance_ = new NotificationHelper_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        _notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        _context = context_;
    }

}
