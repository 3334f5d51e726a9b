/*
 * Builds a device row that is ready to bind. The constructor sets up the preferences field and
 * registers the row for view lookups. onFinishInflate inflates the item_device layout into the row
 * once, then fills tbName and autoConnect through onViewChanged. A row made with the constructor
 * alone has null view fields until onFinishInflate runs, so build runs that step straight away,
 * and bind should only be called after it.
 */
package com.ixnotix.topbrewer.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.ui.CustomTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BluetoothDeviceRowView_ extends BluetoothDeviceRowView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BluetoothDeviceRowView_(Context context) {
        super(context);
        init_();
    }

    public static BluetoothDeviceRowView build(Context context) {
        BluetoothDeviceRowView_ instance = new BluetoothDeviceRowView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // If this method runs more than once, the layout is inflated only on the first call, so
        // the row never holds two copies of its children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_device, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This row's notifier is swapped in only while the row registers as a listener. The
        // previous one is then put back, so later registrations go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        _devicePreferences = new DevicePreferences_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tbName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbName));
        autoConnect = ((ImageView) hasViews.internalFindViewById(R.id.autoConnect));
    }

}
