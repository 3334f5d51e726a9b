/*
 * List adapter that holds objects of any class and turns each one into a row view found by class
 * name. runThroughItems gives every distinct item class an index in order of first appearance;
 * getItemViewType returns that index, and getViewTypeCount counts the indices, falling back to an
 * expected count while none are known. getView loads the matching RowView and RowView_ classes by
 * reflection, builds a row only when nothing can be recycled, and binds the item to it. _context
 * has to be set before any row is drawn.
 */
package com.ixnotix.topbrewer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixnotix.topbrewer.utils.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class CustomBaseAdapter extends BaseAdapter {

    /**
     * Maps class name to view-type index; adding a String, then an Integer, then another String
     * gives {java.lang.String→0, java.lang.Integer→1}.
     */
    private Map<String, Integer> _objectTypes = new HashMap<>();

    /**
     * getViewTypeCount reports this only while _objectTypes is empty, so it should equal the
     * number of item classes that will appear.
     */
    private int _expectingNumberOfDifferentTypes = 1;

    public void setExpectingNumberOfDifferentTypes(int number) {
        _expectingNumberOfDifferentTypes = number;
    }

    @RootContext
    Context _context;

    protected List<Object> _items = new LinkedList<>();

    public void add(Object item) {
        if (_items == null) {
            _items = new LinkedList<>();
        }

        // Duplicates, judged by equals, are ignored, so the same object is never listed twice.
        if (_items.contains(item)) {
            return;
        }

        _items.add(item);

        // Unlike remove and clear, no change notification is sent here.
        runThroughItems();
    }

    public void remove(Object item) {
        _items.remove(item);

        // The map is rebuilt from scratch so indices stay dense: after the only Integer is removed
        // from {String→0, Integer→1, Long→2}, Long becomes 1.
        if (_objectTypes != null) {
            _objectTypes.clear();
        }

        runThroughItems();

        notifyDataSetChanged();
    }

    public void clear() {
        if (_items != null) {
            _items.clear();

            if (_objectTypes != null) {
                _objectTypes.clear();
            }

            notifyDataSetChanged();
        }
        // The reset happens even when _items is null.
        _expectingNumberOfDifferentTypes = 1;
    }

    public void setItems(List<Object> items) {
        // The caller's list is stored itself, so its later changes show in the adapter; classes
        // already in the map keep their indices and new ones get the next free index.
        _items = items;

        runThroughItems();
    }

    private void runThroughItems() {
        for (Object item : _items) {
            if (!_objectTypes.containsKey(item.getClass().getName())) {
                // The index is the map size before insertion, which yields 0, 1, 2 and so on by
                // first appearance.
                _objectTypes.put(item.getClass().getName(), _objectTypes.size());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, getItem(position));
    }

    @Override
    public int getCount() {
        return _items != null ? _items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _items != null ? _items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return _objectTypes.size() == 0 ? _expectingNumberOfDifferentTypes : _objectTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);

        // Every item of one class maps to the same type, so a recycled convertView always comes
        // from a row of the same class.
        return _objectTypes.get(item.getClass().getName());
    }

    protected View getView(View convertView, Object item) {
        // The row view classes are looked up by name: <package>.views.<ItemClass>RowView(_)
        Class rowViewClass = null;
        Class rowViewBuilderClass = null;
        View view = null;

        // Removing ".debug" from the package name means a package com.example.app.debug still
        // resolves classes under com.example.app.views.
        try {
            rowViewClass = Class.forName(_context.getPackageName().replace(
                    ".debug", "")
                    + ".views." + item.getClass().getSimpleName() + "RowView");

            rowViewBuilderClass = Class.forName(_context.getPackageName()
                    .replace(".debug", "")
                    + ".views." + item.getClass().getSimpleName() + "RowView_");

            view = convertView;

            // A recycled view is reused as is; otherwise the static build(Context) creates one,
            // and for a static method invoke ignores its first argument.
            if (view == null) {
                view = (View) rowViewBuilderClass.getMethod("build",
                        new Class[]{Context.class}).invoke(rowViewBuilderClass,
                        _context);
            }

            // bind(Object) runs for every row, recycled or new, so the view always shows the
            // current item.
            rowViewClass.getMethod("bind", new Class[]{Object.class})
                    .invoke(view, item);
        } catch (Exception e) {
            // On any failure the error is logged and whatever view was reached is returned, which
            // is null if class lookup failed and no convertView was given.
            Logger.error(e.getMessage(), e);
        }

        return view;
    }

}
