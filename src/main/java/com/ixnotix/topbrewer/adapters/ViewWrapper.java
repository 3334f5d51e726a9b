/*
 * Wraps one row View in a RecyclerView.ViewHolder and keeps it typed as V, so adapter code reads
 * the row through getView without a cast. Both click flags return true here.
 */
package com.ixnotix.topbrewer.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for one row view of a RecyclerViewAdapterBase. Clicks and long clicks are wired by the
 * adapter only while isClickable and isLongClickable say so.
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    private final V view;

    public ViewWrapper(V itemView) {
        super(itemView);
        view = itemView;
    }

    /**
     * For a view that is not of the row type; getView then returns it unchecked, so callers must
     * not bind it as a row.
     */
    @SuppressWarnings("unchecked")
    public ViewWrapper(View itemView, boolean header) {
        super(itemView);
        // Because of erasure, this cast is not checked at run time; a wrong type fails only where
        // a caller uses the value as V.
        view = (V) itemView;
    }

    public V getView() {
        return view;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isLongClickable() {
        return true;
    }

}
