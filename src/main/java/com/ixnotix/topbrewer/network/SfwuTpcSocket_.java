/*
 * Lazily creates and hands out one process-wide SfwuTpcSocket_ bound to the application context,
 * so every caller shares one connection.
 */
package com.ixnotix.topbrewer.network;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SfwuTpcSocket_
    extends SfwuTpcSocket
{

    private static SfwuTpcSocket_ instance_;
    private Context context_;
    private Object rootFragment_;

    private SfwuTpcSocket_(Context context) {
        context_ = context;
    }

    private SfwuTpcSocket_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static SfwuTpcSocket_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is cleared while the instance is built and restored
            // afterwards, leaving the caller's notifier unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SfwuTpcSocket_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
