package com.ixnotix.topbrewer.views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.ui.CustomTextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EViewGroup(R.layout.item_device)
public class BluetoothDeviceRowView extends RelativeLayout {

    @Pref
    protected DevicePreferences_ _devicePreferences;

    @ViewById
    protected CustomTextView tbName;
    @ViewById
    protected ImageView autoConnect;

    public BluetoothDeviceRowView(Context context) {
        super(context);
    }

    public void bind(Object object) {
        BluetoothDevice device = (BluetoothDevice) object;

        String name = device.getName();
        // Only the text before the first "|" is shown, e.g. "Brewer|A1" becomes "Brewer". The pipe
        // is escaped because split takes a regex. A device whose name is not known yet shows none.
        if (name != null && name.contains("|"))
            name = name.split("\\|")[0];

        tbName.setText(name);
        // The selected checkmark goes only on the device whose address equals the stored default
        // device; all others get the plain one.
        if (_devicePreferences.defaultDevice().get().equals(device.getAddress()))
            autoConnect.setImageResource(R.drawable.ic_checkmark_selected);
        else
            autoConnect.setImageResource(R.drawable.ic_checkmark);
    }
}
