/*
 * Factory subclass that creates CustomBaseAdapter instances with their context already in place.
 * Each getInstance_ call makes a new adapter, and init_ copies the stored context into _context,
 * which getView needs for class lookup and row building. rebind swaps the context the same way.
 */
package com.ixnotix.topbrewer.adapters;

import android.content.Context;

public final class CustomBaseAdapter_ extends CustomBaseAdapter {

    private Context context_;
    private Object rootFragment_;

    private CustomBaseAdapter_(Context context) {
        context_ = context;
        init_();
    }

    private CustomBaseAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static CustomBaseAdapter_ getInstance_(Context context) {
        return new CustomBaseAdapter_(context);
    }

    public static CustomBaseAdapter_ getInstance_(Context context, Object rootFragment) {
        return new CustomBaseAdapter_(context, rootFragment);
    }

    private void init_() {
        _context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
