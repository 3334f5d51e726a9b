/*
 * Drives scanning, connecting and the answer path over GATT. startDiscovery reports each new
 * address once and ends itself through a main-looper timeout. connect replaces any open client,
 * and the GATT callbacks move the state from 1 to 2, read the machine API version, then broadcast
 * connected or outdated. The state, the open client and _apiVersion are shared between callers and
 * the Bluetooth binder threads, and most changes go through synchronized methods. Every read,
 * write or descriptor result, failed or not, also goes to the handler set by initialize, so
 * initialize must come first for the queue to advance.
 */
package com.ixnotix.topbrewer.bluetoothlowenergy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.bluetooth.IDeviceConnection;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Bluetooth Low Energy link to the device, the GATT counterpart of BtAdapter. State 0 is idle, 1
 * connecting while GATT opens and the services are discovered, and 2 connected once all required
 * services are found. Requests go to BLEDeviceController; the answers arrive as characteristic
 * reads, writes and notifications, which BLEResponseFactory turns into local broadcasts. Each read,
 * write and descriptor-write result is passed to the handler as message 2.
 */
public class BLEAdapter implements IDeviceConnection {

    /**
     * Also returned by getConnectionType, so the log tag doubles as the name of the connection
     * type.
     */
    public final static String TAG = "BLEAdapter";

    // How long one scan runs, in milliseconds
    private static final long SCAN_PERIOD = 10000;

    // Member fields
    private final Context _context;
    private final BluetoothAdapter _bluetoothAdapter;
    /**
     * Used only for the scan timeout; answers go to _handler instead.
     */
    private final Handler _scanHandler = new Handler(Looper.getMainLooper());
    /**
     * Addresses already reported in the current scan. It is cleared at each startDiscovery, so a
     * device seen in an earlier scan is reported again.
     */
    private final Set<String> _foundAddresses = new HashSet<>();
    /**
     * Fetched anew at each start, because the adapter hands out a scanner only while Bluetooth is
     * on; stopScan relies on it being set.
     */
    private BluetoothLeScanner _scanner;
    /**
     * Blocks a second startDiscovery while a scan runs, and tells cancelDiscovery whether there is
     * anything to stop.
     */
    private boolean _discovering = false;
    private BluetoothGatt _gatt;
    private int _state;
    /**
     * Stays null until initialize; answers that arrive before then are dropped.
     */
    private Handler _handler;
    // The machine's API version as BLEResponseFactory takes it. A machine without the base
    // service has no version characteristic and keeps version 1.
    private String _apiVersion = "1";

    public BLEAdapter(Context context) {
        // The connection outlives the activity that creates it, so only the application context
        // is kept.
        _context = context.getApplicationContext();
        // Null on hardware without Bluetooth, in which case startDiscovery returns at once.
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        _state = 0;
    }

    public static boolean isBluetoothLeSupported() {
        // Tells whether the platform declares BLE, not whether Bluetooth is on right now.
        return CustomApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Set the current state of the Bluetooth connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        _state = state;
    }

    /**
     * Return the current connection state.
     */
    @Override
    public synchronized int getState() {
        return _state;
    }

    /**
     * Is the connection with device still established
     */
    @Override
    public boolean isConnected() {
        return _state == 2;
    }

    /**
     * Binding bluetooth handler to bluetooth adapter service
     *
     * @param handler Handler receiving the message 2 for each answer
     */
    @Override
    public void initialize(Handler handler) {
        // A different handler replaces the old one, and passing the same handler again changes
        // nothing.
        if (_handler == null || !_handler.equals(handler)) {
            _handler = handler;
        }
    }

    /**
     * Start scanning for near by Bluetooth Low Energy devices. The scan ends by itself after
     * SCAN_PERIOD and then broadcasts ACTION_BLE_DISCOVERY_FINISHED.
     */
    @Override
    public synchronized void startDiscovery() {
        if (_bluetoothAdapter == null || _discovering) {
            return;
        }
        // The scanner exists only while Bluetooth is on.
        if (!_bluetoothAdapter.isEnabled()) {
            CustomApplication.sendLocalBroadcast(
                    new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_NOT_ENABLED"));
            return;
        }
        _scanner = _bluetoothAdapter.getBluetoothLeScanner();
        _foundAddresses.clear();
        _discovering = true;
        CustomApplication.sendLocalBroadcast(new Intent(BLEDeviceController.ACTION_BLE_DISCOVERY_STARTED));
        // The timeout is posted before the scan starts, so every scan that cancelDiscovery does
        // not end is ended by _scanPeriodEnd after SCAN_PERIOD, 10000 ms.
        _scanHandler.postDelayed(_scanPeriodEnd, SCAN_PERIOD);
        _scanner.startScan(_scanCallback);
    }

    /**
     * Stop current discovery. Unlike the end of the scan period this broadcasts nothing, so a scan
     * replaced by a new one or by a connection does not count as a search that found nothing.
     */
    @Override
    public synchronized void cancelDiscovery() {
        if (_discovering) {
            // Removing the pending timeout keeps an old _scanPeriodEnd from stopping a later scan
            // and broadcasting its end.
            _scanHandler.removeCallbacks(_scanPeriodEnd);
            stopScan();
        }
    }

    /**
     * Is the adapter still discovering near by devices
     */
    @Override
    public synchronized boolean isDiscovering() {
        return _discovering;
    }

    private synchronized void stopScan() {
        // Cleared before the scanner is called, so a new scan can start even when Bluetooth is off
        // and the stop call is skipped.
        _discovering = false;
        // The scanner throws while Bluetooth is off, and switching it off has ended the scan
        // already.
        if (_bluetoothAdapter.isEnabled()) {
            _scanner.stopScan(_scanCallback);
        }
    }

    private final Runnable _scanPeriodEnd = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper. _discovering is already false when listeners get the
            // finished broadcast, so they may start a new scan right away.
            stopScan();
            CustomApplication.sendLocalBroadcast(new Intent(BLEDeviceController.ACTION_BLE_DISCOVERY_FINISHED));
        }
    };

    private final ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device advertises many times during one scan, and it is reported only the first
            // time.
            if (_foundAddresses.add(device.getAddress())) {
                // The action is the constant named INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND, and the
                // device travels as a parcelable extra.
                Intent intent = new Intent(BLEDeviceController.INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND);
                intent.putExtra(BLEDeviceController.INTENT_EXTRA_BLUETOOTH_LE_DEVICE, device);
                CustomApplication.sendLocalBroadcast(intent);
            }
        }
    };

    /**
     * Connect to the chosen device
     */
    @Override
    public synchronized void connect(BluetoothDevice bluetoothDevice) {
        // A running scan competes with the connection, so it is stopped first. Only one GATT client
        // stays open.
        cancelDiscovery();
        // Closing the old client also sets the state to 0, which setState(1) then replaces.
        closeGatt();
        // Each new device starts at version 1 until its own version characteristic is read.
        _apiVersion = "1";
        setState(1);
        // With autoConnect false this asks for a direct connection. The outcome comes later in
        // onConnectionStateChange on a binder thread, so connect returns with the state still 1.
        _gatt = bluetoothDevice.connectGatt(_context, false, _gattCallback);
    }

    /**
     * Closes the GATT client, if any, and leaves the state at 0.
     */
    private synchronized void closeGatt() {
        if (_gatt != null) {
            _gatt.close();
            _gatt = null;
        }
        // The state is reset even when no client was open, so every failure path ends at 0.
        setState(0);
    }

    /**
     * Used for every failure before the state reaches 2 and for a failed version read. Because the
     * client is closed and the state is 0, a later disconnect callback finds state 0 and does
     * nothing.
     */
    private synchronized void connectionFailed() {
        closeGatt();
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_CONNECT_FAILED"));
    }

    /**
     * Changes no state and takes no lock, since the state is already 2 at both places that call
     * it.
     */
    private void connected() {
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED"));
    }

    /**
     * Indicate that the connection was lost and notify listeners.
     */
    private synchronized void connectionLost() {
        // The client is closed before the broadcast, so listeners already see state 0 when they
        // hear of the disconnect.
        closeGatt();
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED"));
    }

    /**
     * Disconnect current devices connection
     */
    @Override
    public synchronized void disconnect() {
        // As in BtAdapter, only a live connection is torn down.
        if (_state != 2) {
            // While connecting (state 1) this returns without closing the client and broadcasts
            // nothing.
            return;
        }
        connectionLost();
    }

    /**
     * Send message, which is based on {@link IDeviceRequest} class
     *
     * @param request Device message
     */
    @Override
    public void send(IDeviceRequest request) {
        // The controller is given the current client, which is null before connect and after the
        // client has been closed.
        BLEDeviceController.getIntance().sendRequest(_gatt, request);
    }

    @Override
    public String getConnectionType() {
        return TAG;
    }

    private void broadcastResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // When the factory returns null, nothing is broadcast. The version read at the start of
        // the connection decides how the value is interpreted.
        Intent intent = BLEResponseFactory.createResponseIntent(gatt, characteristic, _apiVersion);
        if (intent != null) {
            CustomApplication.sendLocalBroadcast(intent);
        }
    }

    /**
     * Frees the slot of the queue runner, which waits for an answer before it sends the next
     * request.
     */
    private void answerReceived(byte[] value) {
        if (_handler != null) {
            // Message 2 carries both arguments as -1 and the raw bytes as obj; obj is null when
            // the characteristic or descriptor holds no value.
            _handler.obtainMessage(2, -1, -1, value).sendToTarget();
        }
    }

    private static String uuidOf(BluetoothGattCharacteristic characteristic) {
        // The string is compared with the controller's UUID strings by equals, so the case must
        // match theirs whatever case toString gives.
        return characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
    }

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug(TAG, "onConnectionStateChange status=" + status + ", newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered as soon as the link is up; if that request cannot be
                // started, the attempt counts as failed.
                if (!gatt.discoverServices()) {
                    connectionFailed();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The state tells a lost link (2) from a failed attempt (1). At 0 the client has
                // already been closed, and the callback is ignored.
                if (_state == 2) {
                    connectionLost();
                } else if (_state == 1) {
                    connectionFailed();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLEDeviceController controller = BLEDeviceController.getIntance();
            // Drops the services of an earlier device, so isAllServicesFound judges this one.
            controller.clear();
            controller.registerGattService(gatt, gatt.getServices());
            // A discovery error or a missing required service closes the link, leaves the state at
            // 0 and broadcasts the connect failure.
            if (status != BluetoothGatt.GATT_SUCCESS || !controller.isAllServicesFound()) {
                connectionFailed();
                return;
            }
            // State 2 is set before the version is known, so isConnected is already true while the
            // version read is pending.
            setState(2);
            // With the base service only its characteristics are registered now, and the API
            // version read that registerGattService started decides the rest. Without it every
            // characteristic is registered already.
            if (controller.TopbrewerBaseService == null) {
                connected();
            }
        }

        /**
         * The API 33 form with the value passed separately calls this one, after the value has
         * been stored in the characteristic.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Worked out before the status check, so that a failed version read can also end the
            // connection.
            boolean isApiVersion = uuidOf(characteristic).equals(BLEDeviceController.Base_MachineAPIVersion_CharacteristicUUIDString);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BLEDeviceController.getIntance().handleCharacteristicsReadError(characteristic, status);
                if (isApiVersion) {
                    connectionFailed();
                }
            } else if (isApiVersion) {
                // The version is sent as text, for example "2".
                _apiVersion = characteristic.getStringValue(0);
                Logger.debug(TAG, "machine API version " + _apiVersion);
                // The version is compared as a decimal number. If MaximumAPIVersion were 2, then
                // "3" would only broadcast outdated and register nothing more, while "2" would
                // request the remaining services and broadcast connected.
                if (Integer.parseInt(_apiVersion) > BLEDeviceController.MaximumAPIVersion) {
                    // The link stays open until the user answers the update prompt, which
                    // disconnects.
                    CustomApplication.sendLocalBroadcast(new Intent(BLEDeviceController.DEVICE_API_VERSION_OUTDATED));
                } else {
                    BLEDeviceController.getIntance().requestServices(gatt);
                    connected();
                }
            } else {
                broadcastResponse(gatt, characteristic);
            }
            // Runs for every read, failed or not, so each queued read frees its slot.
            answerReceived(characteristic.getValue());
        }

        /**
         * Notifications; the API 33 form calls this one as well.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications never call answerReceived, so they do not free the queue runner's
            // slot.
            broadcastResponse(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is handed to the controller and nothing is broadcast, but the handler
            // still gets message 2 below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BLEDeviceController.getIntance().handleCharacteristicsWriteError(characteristic, status);
            } else if (!uuidOf(characteristic).equals(BLEDeviceController.Maschine_Sfwu_CharacteristicUUIDString)) {
                // After a write the characteristic holds the bytes the app sent. On the SFWU
                // channel those are the app's own packet, and only notifications carry the
                // machine's.
                broadcastResponse(gatt, characteristic);
            }
            answerReceived(characteristic.getValue());
        }

        /**
         * The write that turns on the SFWU channel notifications answers InternetRouteDeviceRequest.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so every descriptor write, successful or not, frees the
            // slot.
            answerReceived(descriptor.getValue());
        }
    };
}
