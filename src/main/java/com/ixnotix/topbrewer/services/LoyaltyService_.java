/*
 * Lazily builds the single LoyaltyService instance and wires in the database connection and
 * context before running init.
 */
package com.ixnotix.topbrewer.services;

import android.content.Context;

import com.ixnotix.topbrewer.database.DatabaseConnection_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoyaltyService_ extends LoyaltyService {
    private Context context_;
    private static LoyaltyService_ instance_;

    private LoyaltyService_(Context context) {
        context_ = context;
    }

    public static LoyaltyService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so the singleton holds no reference to the caller's
            // activity.
            instance_ = new LoyaltyService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        _db = DatabaseConnection_.getInstance_(context_);
        _context = context_;
        init();
    }
}
