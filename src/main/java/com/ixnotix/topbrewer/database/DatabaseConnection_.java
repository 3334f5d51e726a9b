/*
 * Holds one shared DatabaseConnection, built on the application context and set up before it is
 * returned.
 */
package com.ixnotix.topbrewer.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton accessor for {@link DatabaseConnection} bound to the application context.
 */
public final class DatabaseConnection_ extends DatabaseConnection
{
    private Context context_;

    private Object rootFragment_;

    private static DatabaseConnection_ instance_;

    private DatabaseConnection_(Context context)
    {
        context_ = context;
    }

    private DatabaseConnection_(Context context, Object rootFragment)
    {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * The first call creates the instance; later calls return it and ignore the context they pass.
     * The view-change notifier is set to null while the instance is built, and the caller's
     * notifier is restored afterwards.
     */
    public static DatabaseConnection_ getInstance_(Context context)
    {
        if (instance_ == null)
        {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                    .replaceNotifier(null);
            instance_ = new DatabaseConnection_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_()
    {
        // _context must be set before init(), because init() builds the database helper from it.
        _context = context_;
        init();
    }
}
