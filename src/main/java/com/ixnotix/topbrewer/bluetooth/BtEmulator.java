/*
 * Stands in for a Bluetooth link without any radio: connect() and disconnect() only flip the state
 * between 0 and 2 and broadcast the matching intents, and discovery does nothing. send() hands
 * each request to a lazily created EmulatedDevice, which posts the request bytes to the handler as
 * message 3 and then a canned reply as message 2, both on the caller's thread. initialize() must
 * run before the first send().
 */
package com.ixnotix.topbrewer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.UnsupportedEncodingException;

public class BtEmulator implements IDeviceConnection {

    private final String TAG = "BtEmulator";

    private Handler _handler;

    private EmulatedDevice _emulatedDevice;

    private int _state = 0;

    private void setState(int state) {
        if (_state == state) return;
        _state = state;
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void initialize(Handler bluetoothHandler) {
        _handler = bluetoothHandler;
    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice) {
        // The emulator needs no device, so it connects with or without one.
        setState(2);
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED"));
    }

    @Override
    public void disconnect() {
        Logger.debug("BtEmulator disconnected");
        setState(0);
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED"));
    }

    @Override
    public boolean isConnected() {
        // State 2 is set only by connect() and reset to 0 by disconnect(), matching BtAdapter's
        // meaning of connected.
        return _state == 2;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public void startDiscovery() {

    }

    @Override
    public void cancelDiscovery() {

    }

    @Override
    public void send(IDeviceRequest request) {
        // Created on the first send and reused after, so its HardcodedResponses instance persists
        // across requests.
        if (_emulatedDevice == null) {
            _emulatedDevice = new EmulatedDevice();
        }
        _emulatedDevice.send(request);

    }

    public class EmulatedDevice {

        private HardcodedResponses _responses;

        public EmulatedDevice() {
            _responses = new HardcodedResponses();
        }

        public void send(IDeviceRequest request) {
            byte bRequest[] = new byte[0];
            try {
                // Unlike BtAdapter's non-SFWU path, no carriage return is appended; _handler is
                // used unchecked here.
                bRequest = (request.getXmlString()).getBytes("UTF-8");

                // Pass the request to the handler
                _handler.obtainMessage(3,
                        -1, -1, bRequest).sendToTarget();

                // The reply is a String, like BtAdapter's XML responses, so handlers read both the
                // same way.
                String response = _responses.getResponse(request);
                _handler.obtainMessage(2, -1,
                        -1, response).sendToTarget();

            } catch (UnsupportedEncodingException e) {
                Logger.debug(e.getMessage(), e);
            }
        }

    }

    @Override
    public String getConnectionType() {
        return TAG;
    }
}
