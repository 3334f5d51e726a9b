/*
 * RecyclerView adapter for menu rows, with an optional header view in front of the data. When a
 * header is set it takes position 0: the count grows by one, that position reports
 * VIEW_ITEM_HEADER, gets the header in a non-clickable holder and is skipped when binding, and
 * getItem shifts the other positions down by one. Every other row is a MenuItemRowView bound to
 * its item.
 */
package com.ixnotix.topbrewer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotix.topbrewer.views.MenuItemRowView;
import com.ixnotix.topbrewer.views.MenuItemRowView_;

import org.androidannotations.annotations.RootContext;

public class MenuItemAdapter extends RecyclerViewAdapterBase<Object, MenuItemRowView> {

/**
 * Must differ from the type the base class reports for data rows; RecyclerView.Adapter's default
 * getItemViewType returns 0.
 */
private final int VIEW_ITEM_HEADER = 1;

    @RootContext
    Context context;

    private View mHeader;

    @Override
    public ViewWrapper<MenuItemRowView> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_ITEM_HEADER) {
            return new HeaderViewWrapper(mHeader);
        }

        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    protected MenuItemRowView onCreateItemView(ViewGroup parent, int viewType) {
        return MenuItemRowView_.build(context);
    }

    @Override
    public void onBindViewHolder(ViewWrapper<MenuItemRowView> viewHolder, int position) {
        // Header holders skip binding entirely, so they get neither the base click handlers nor
        // bind.
        if (getItemViewType(position) != VIEW_ITEM_HEADER) {
            super.onBindViewHolder(viewHolder, position);
            viewHolder.getView().bind(getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header occupies only position 0, and only while one is set.
        return position == 0 && mHeader != null ? VIEW_ITEM_HEADER : super.getItemViewType(position);
    }

    public boolean shouldViewSpanWidth(int position) {
        return getItemViewType(position) == VIEW_ITEM_HEADER;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (mHeader != null ? 1 : 0);
    }

    public int getDataSize() {
        return super.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        // The offset is 1 with a header and 0 without, so with a header position 3 maps to data
        // index 2.
        int pos = position - (getItemCount() - getDataSize());
        return super.getItem(pos);
    }

    public void addHeaderView(View headerView) {
        // No change notification is sent, so the count and the type of position 0 change only on
        // the next refresh.
        mHeader = headerView;
    }

    public boolean hasHeaderView() {
        return mHeader != null;
    }

    public View getHeaderView() {
        return mHeader;
    }

    private static class HeaderViewWrapper extends ViewWrapper<MenuItemRowView> {
        public HeaderViewWrapper(View itemView) {
            super(itemView, true);
        }

        @Override
        public boolean isClickable() {
            // The base onBindViewHolder checks these before attaching listeners, so a header
            // holder never gets a click or long-click handler.
            return false;
        }

        @Override
        public boolean isLongClickable() {
            return false;
        }
    }

}
