/*
 * Lazily creates one shared MenuService bound to the application context, wiring in the
 * DatabaseConnection_ singleton before running init.
 */
package com.ixnotix.topbrewer.services;

import android.content.Context;

import com.ixnotix.topbrewer.database.DatabaseConnection_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuService_ extends MenuService {
    private Context context_;
    private Object rootFragment_;
    private static MenuService_ instance_;

    private MenuService_(Context context) {
        context_ = context;
    }

    private MenuService_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static MenuService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MenuService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Both fields are set before init, because the reset receiver is registered with _context
        // and later updates query _db.
        _db = DatabaseConnection_.getInstance_(context_);
        _context = context_;
        init();
    }

}
