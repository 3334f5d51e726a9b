/*
 * A lazily created app-wide singleton subclass of ResourceUtils. The first getInstance_ call
 * builds it from the application context, and init_ copies that context into the inherited field
 * the lookups use. Later calls return the cached instance and ignore their context argument.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ResourceUtils_
    extends ResourceUtils
{

    private Context context_;
    private Object rootFragment_;

    private static ResourceUtils_ instance_;

    private ResourceUtils_(Context context) {
    	super();
        context_ = context;
    }

    private ResourceUtils_(Context context, Object rootFragment) {
    	super();
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ResourceUtils_ getInstance_(Context context_) {
        if (instance_ == null) {
            // The active view notifier is set aside during construction and restored afterwards,
            // so building this instance does not register with the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ResourceUtils_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The parent's lookups read _context, so this copy must happen before any
        // getStringResourceId or getDrawableResourceId call; getInstance_ runs it before
        // returning.
        _context = context_;
    }

}
