/*
 * Process-wide holder for shared state: the application context, the current device connection
 * with its Bluetooth and protocol type, and an activity reference set from outside. onCreate
 * stores the context first, resets debug settings, and starts crash reporting when the build
 * allows it. It then registers two local broadcast receivers for the life of the process, starts
 * file logging and installs the lifecycle observer. Other classes reach this state through static
 * getters, which return null until the matching setter or onCreate has run.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.ixnotix.topbrewer.bluetooth.BtAdapter;
import com.ixnotix.topbrewer.bluetooth.IDeviceConnection;
import com.ixnotix.topbrewer.bluetoothlowenergy.BLEAdapter;
import com.ixnotix.topbrewer.entities.DeviceSfwuBroadcastReceiver;
import com.ixnotix.topbrewer.entities.DeviceStatusBroadcastReceiver;
import com.ixnotix.topbrewer.services.observer.LifeCycleObserver;
import com.ixnotix.topbrewer.utils.Logger;

@SuppressWarnings("unused")
public class CustomApplication extends Application {

    private static Context _context;
    private static Activity _activity;
    private static BluetoothType _bluetoothType = BluetoothType.UNKNOWN;
    /**
     * The protocol stays SFWU until setProtocolType changes it, and the Bluetooth type stays
     * UNKNOWN until a connection or type is set.
     */
    private static ProtocolType _protocolType = ProtocolType.SFWU_PROTOCOL;
    private static IDeviceConnection _connection;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that getContext and sendLocalBroadcast work for everything initialised
        // after this point.
        _context = getApplicationContext();

        AppSettings.initialize();

        // Crash reporting starts only when the build flag enables it.
        if (BuildConfig.CRASH_REPORTS_ENABLED) {
            AppCenter.start(this, "YOUR_APP_CENTER_SECRET", Crashes.class);
        }

        registerLocalBroadcastReceivers();

        Logger.initFileLogging(this);

        registerActivityLifecycleCallbacks(LifeCycleObserver.getInstance());
    }

    /**
     * Connect and disconnect broadcasts reach both receivers. Status, menu, order, payment,
     * availability, routable-command and timer broadcasts go only to the status receiver, and raw
     * SFWU responses go only to the SFWU receiver.
     */
    private void registerLocalBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(new DeviceStatusBroadcastReceiver(),
                createIntentFilter(
                        "com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED",
                        "com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_MENU",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_MOBILE_PAYMENT_SYSTEMS",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_DRINKS_AVAILABILITY",
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_CMD_ROUTABLE",
                        "com.ixnotix.topbrewer.intent.action.DEVICE_STATUS_TIMER")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(new DeviceSfwuBroadcastReceiver(),
                createIntentFilter(
                        "com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU",
                        "com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED",
                        "com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")
        );
    }

    /**
     * With no arguments the filter has no actions and matches nothing.
     */
    private IntentFilter createIntentFilter(String... filters) {
        IntentFilter intentFilter = new IntentFilter();
        for (String filter : filters) {
            intentFilter.addAction(filter);
        }
        return intentFilter;
    }

    public static Context getContext() {
        return _context;
    }

    /**
     * Sends through the application context, so callers need no activity, but it depends on
     * onCreate having set that context.
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The Bluetooth type follows the adapter's class: a BLEAdapter gives LOWENERGY, a BtAdapter
     * gives CLASSIC, and any other object or null gives UNKNOWN. This overwrites any value set
     * earlier through setBluetoothType.
     */
    public static void setConnection(IDeviceConnection connection) {
        CustomApplication._connection = connection;

        if (connection instanceof BLEAdapter) {
            _bluetoothType = BluetoothType.LOWENERGY;
        } else if (connection instanceof BtAdapter) {
            _bluetoothType = BluetoothType.CLASSIC;
        } else if (connection instanceof BtAdapter) {
            _bluetoothType = BluetoothType.UNKNOWN;
        } else {
            _bluetoothType = BluetoothType.UNKNOWN;
        }
    }

    public static IDeviceConnection getConnection() {
        return _connection;
    }

    public static ProtocolType getProtocolType() {
        return _protocolType;
    }

    public static void setProtocolType(ProtocolType protocolType) {
        CustomApplication._protocolType = protocolType;
    }

    public static BluetoothType getBluetoothType() {
        return _bluetoothType;
    }

    public static void setBluetoothType(BluetoothType type) {
        CustomApplication._bluetoothType = type;
    }

    public enum BluetoothType {
        UNKNOWN, CLASSIC, LOWENERGY
    }

    public enum ProtocolType {
        XML_PROTOCOL, SFWU_PROTOCOL
    }

    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Holds whatever was last passed in, and nothing here clears it.
     */
    public static void setActivity(Activity activity) {
        _activity = activity;
    }
}
