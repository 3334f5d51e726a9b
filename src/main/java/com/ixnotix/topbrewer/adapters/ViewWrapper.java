package com.ixnotix.topbrewer.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for one row view of a RecyclerViewAdapterBase. Clicks and long clicks are wired by the
 * adapter only while isClickable and isLongClickable say so.
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    private final V view;

    /**
     * Set for holders that carry a view other than the adapter's row type, such as a list header.
     */
    private final boolean header;

    public ViewWrapper(V itemView) {
        super(itemView);
        view = itemView;
        header = false;
    }

    /**
     * For a view that is not of the row type; getView then returns it unchecked, so callers must
     * not bind it as a row.
     */
    @SuppressWarnings("unchecked")
    public ViewWrapper(View itemView, boolean header) {
        super(itemView);
        view = (V) itemView;
        this.header = header;
    }

    public V getView() {
        return view;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isLongClickable() {
        return true;
    }

}
