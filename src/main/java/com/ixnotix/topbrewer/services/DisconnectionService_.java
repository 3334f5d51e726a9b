/*
 * Lazily builds one shared DisconnectionService bound to the application context and runs its init
 * before returning it.
 */
package com.ixnotix.topbrewer.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DisconnectionService_ extends DisconnectionService {
    private Context context_;
    private Object rootFragment_;
    private static DisconnectionService_ instance_;

    private DisconnectionService_(Context context) {
        context_ = context;
    }

    private DisconnectionService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Storing the application context lets the singleton outlive any activity passed in; the
     * view-change notifier is set to null during construction and restored afterwards.
     */
    public static DisconnectionService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DisconnectionService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Must precede init, which registers its broadcast receiver with _context.
        _context = context_;
        init();
    }

}
