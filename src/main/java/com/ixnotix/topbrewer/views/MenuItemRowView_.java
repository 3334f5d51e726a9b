/*
 * Builds a menu card that is ready to bind. The constructor registers the row for view lookups and
 * fetches the ResourceUtils instance. onFinishInflate inflates the item_menu layout into the card
 * once, then fills the five view fields through onViewChanged. bind in the parent reads those
 * fields, so it must come after onFinishInflate; build runs that step right after construction.
 */
package com.ixnotix.topbrewer.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.ResourceUtils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuItemRowView_ extends MenuItemRowView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MenuItemRowView_(Context context) {
        super(context);
        init_();
    }

    public static MenuItemRowView build(Context context) {
        MenuItemRowView_ instance = new MenuItemRowView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag means repeated calls inflate the layout only once and notify listeners only
        // once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_menu, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to this row's own notifier while it is swapped in; the previous
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        _resourceUtils = ResourceUtils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a mismatched view type only fails at the caller's cast in
        // onViewChanged.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        menuIcon = ((ImageView) hasViews.internalFindViewById(R.id.menuIcon));
        favIcon = ((ImageView) hasViews.internalFindViewById(R.id.favIcon));
        tbName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbName));
        tbPrice = ((CustomTextView) hasViews.internalFindViewById(R.id.tbPrice));
        tbCustomName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbCustomName));
    }

}
