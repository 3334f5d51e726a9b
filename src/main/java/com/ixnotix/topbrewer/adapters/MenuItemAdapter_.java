/*
 * Builds MenuItemAdapter instances through getInstance_. Each instance keeps the given Context in
 * context_, and init_ copies it into the base class's context field. The second factory also
 * stores a root fragment object.
 */
package com.ixnotix.topbrewer.adapters;

import android.content.Context;

public final class MenuItemAdapter_ extends MenuItemAdapter {

    private Context context_;
    private Object rootFragment_;

    private MenuItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Both constructors end in init_, so the base context field is set before the instance is
     * returned.
     */
    private MenuItemAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Each call builds a new instance. Nothing is cached.
     */
    public static MenuItemAdapter_ getInstance_(Context context) {
        return new MenuItemAdapter_(context);
    }

    public static MenuItemAdapter_ getInstance_(Context context, Object rootFragment) {
        return new MenuItemAdapter_(context, rootFragment);
    }

    private void init_() {
        // The root context builds the row views, so rows get the activity's theme.
        context = context_;
    }

    /**
     * Re-runs init_ so context follows the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
