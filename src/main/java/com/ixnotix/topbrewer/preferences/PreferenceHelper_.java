/*
 * Lazily creates one shared PreferenceHelper_ bound to the application context. Its init copies
 * that context into the inherited _context field, which the identity methods depend on. Later
 * calls return the same instance whatever context they pass.
 */
package com.ixnotix.topbrewer.preferences;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PreferenceHelper_
    extends PreferenceHelper
{

    private Context context_;
    private Object rootFragment_;
    private static PreferenceHelper_ instance_;

    private PreferenceHelper_(Context context) {
        context_ = context;
    }

    private PreferenceHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static PreferenceHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the view-change notifier while building, then restores the previous one, so
            // building the bean does not register with a view.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Uses the application context, so the singleton does not keep the caller's activity
            // alive.
            instance_ = new PreferenceHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        _context = context_;
    }

}
