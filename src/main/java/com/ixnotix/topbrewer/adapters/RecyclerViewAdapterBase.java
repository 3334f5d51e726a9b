/*
 * Generic RecyclerView adapter that keeps items of type T in a list and wraps each row view V in a
 * ViewWrapper. Subclasses supply onCreateItemView, and onCreateViewHolder wraps its result.
 * onBindViewHolder attaches or clears the click and long-click handlers, depending on whether a
 * listener is set and the holder allows it. The handlers fetch the item through getItem when the
 * tap happens. addItem and setItems change the list without notifying RecyclerView.
 */
package com.ixnotix.topbrewer.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapterBase<T, V extends View> extends RecyclerView.Adapter<ViewWrapper<V>> {

public interface OnItemClickListener<T> {
    void onItemClick(View view, T data, int position, long id);
}

public interface OnItemLongClickListener<T> {
    boolean onItemLongClick(View view, T data, int position, long id);
}

/**
 * Owned by the adapter: setItems copies into it, so lists passed in by callers stay separate.
 */
protected List<T> items = new ArrayList<>();

public RecyclerViewAdapterBase() {}

@Override
public int getItemCount() {
    return items.size();
}

protected OnItemClickListener<T> mOnItemClickListener;
protected OnItemLongClickListener<T> mOnItemLongClickListener;

@Override
public ViewWrapper<V> onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewWrapper<V>(onCreateItemView(parent, viewType));
}

protected abstract V onCreateItemView(ViewGroup parent, int viewType);

@Override
public void onBindViewHolder(final ViewWrapper<V> holder, int position) {
    // Both a listener and a clickable holder are needed; otherwise the handler is cleared so a
    // recycled view does not keep one from an earlier bind.
    if (mOnItemClickListener != null && holder.isClickable()) {
        // The listener is copied to a local at bind time, so setting another listener later
        // reaches a row only when it is bound again.
        final OnItemClickListener<T> onItemClickListener = mOnItemClickListener;

        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at click time, so a row moved after binding reports its current
                // place. getItem goes through the overridable method, so subclass offsets apply. A
                // row being removed or rebound has no position, and the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemClickListener.onItemClick(holder.getView(), getItem(position),
                        position, holder.getItemId());
            }
        });
    } else {
        holder.getView().setOnClickListener(null);
    }

    if (mOnItemLongClickListener != null && holder.isLongClickable()) {
        final OnItemLongClickListener<T> onItemLongClickListener = mOnItemLongClickListener;

        holder.getView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // Returning false reports the long press as not consumed.
                    return false;
                }
                return onItemLongClickListener.onItemLongClick(holder.getView(), getItem(position),
                        position, holder.getItemId());
            }
        });
    } else {
        holder.getView().setOnLongClickListener(null);
    }

}

public void addItem(T item) {
    // No change notification is sent; the caller has to notify RecyclerView.
    items.add(item);
}


public T getItem(int position) {
    return items.get(position);
}

public void setItems(List<T> newItems) {
    items.clear();
    // The contents are copied, so later changes to newItems do not reach the adapter; a null list
    // throws only after the old items have been cleared.
    items.addAll(newItems);
}

public void setOnItemClickListener(OnItemClickListener<T> mOnItemClickListener) {
    this.mOnItemClickListener = mOnItemClickListener;
}

public final OnItemClickListener<T> getOnItemClickListener() {
    return mOnItemClickListener;
}

public void setOnItemLongClickListener(OnItemLongClickListener<T> mOnItemLongClickListener) {
    this.mOnItemLongClickListener = mOnItemLongClickListener;
}

public final OnItemLongClickListener<T> getOnItemLongClickListener() {
    return mOnItemLongClickListener;
}
}
