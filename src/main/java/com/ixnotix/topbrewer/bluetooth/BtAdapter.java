package com.ixnotix.topbrewer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.requests.SfwuRawCommDeviceRequest;
import com.ixnotix.topbrewer.sfwu.SFWU;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth RFCOMM link to the device. State 0 is idle, 1 connecting with a ConnectThread running,
 * and 2 connected with a ConnectedThread reading the socket. State -1 is set when the platform has
 * no Bluetooth adapter. Outgoing requests go to the handler as message 3, and incoming responses
 * as message 2.
 */
public class BtAdapter implements IDeviceConnection {

    public final static String TAG = "BtAdapter";
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 100;

    // Whether the data protocol with the device has been negotiated
    private volatile boolean protocolNegotiated = false;

    // Member fields
    private final BluetoothAdapter _bluetoothAdapter;
    private ConnectThread _connectThread;
    private ConnectedThread _connectedThread;
    private int _state;
    private Handler _handler;

    private boolean _socketOpen = false;

    public BtAdapter() {
        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        _state = 0;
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
     * Nothing is returned. Lack of an adapter is reported through state -1 and a local broadcast.
     */
    private void checkBluetoothSupported() {
        if (_bluetoothAdapter == null) {
            setState(-1);
            CustomApplication.sendLocalBroadcast(
                    new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_NOT_SUPPORTED"));
        }
    }

    private boolean isPairedWithDevice(BluetoothDevice device) {
        if (_bluetoothAdapter != null) {
            // If there are paired devices
            Set<BluetoothDevice> pairedDevices = _bluetoothAdapter.getBondedDevices();
            // Set membership relies on BluetoothDevice equality, which compares the hardware
            // address.
            return pairedDevices.contains(device);
        }
        return false;
    }

    private void checkBluetoothEnabled() {
        if (_bluetoothAdapter != null && !_bluetoothAdapter.isEnabled()) {
            setState(0);
            CustomApplication.sendLocalBroadcast(
                    new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_NOT_ENABLED"));
        }
    }

    /**
     * Is the connection with device still established
     */
    @Override
    public boolean isConnected() {
        return _state == 2;
    }

    public void connectionFailed() {
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_CONNECT_FAILED"));
    }

    /**
     * Disconnect current devices connection
     */
    @Override
    public synchronized void disconnect() {
        // Only a live connection is torn down. While connecting (state 1), this returns without
        // touching the attempt.
        if (_state != 2) {
            return;
        }
        cancelEverything();
        setState(0);
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED"));
    }

    /**
     * Is the adapter still discovering near by devices
     */
    @Override
    public synchronized boolean isDiscovering() {
        return _bluetoothAdapter != null && _bluetoothAdapter.isDiscovering();
    }

    /**
     * Stop current discovery
     */
    @Override
    public synchronized void cancelDiscovery() {
        if (_bluetoothAdapter != null && _bluetoothAdapter.isDiscovering()) {
            _bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Start discovering near by bluetooth devices
     */
    @Override
    public synchronized void startDiscovery() {
        // check if Bluetooth is supported on the device
        checkBluetoothSupported();
        if (_bluetoothAdapter != null && !_bluetoothAdapter.isDiscovering()) {
            // check if Bluetooth is enabled on the device
            checkBluetoothEnabled();
            _bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Binding bluetooth handler to bluetooth adapter service
     *
     * @param handler Handler receiving requests and responses
     */
    @Override
    public void initialize(Handler handler) {
        if (_handler == null || !_handler.equals(handler)) {
            _handler = handler;
        }
    }

    /**
     * Connect to the chosen device
     */
    @Override
    public synchronized void connect(BluetoothDevice bluetoothDevice) {
        // A pending attempt is cancelled only while the state is 1. Any live connection is closed
        // first, so only one socket stays in use.
        if (_state == 1 && _connectThread != null) {
            _connectThread.cancel();
            _connectThread = null;
        }
        if (_connectedThread != null) {
            _connectedThread.cancel();
            _connectedThread = null;
        }
        _connectThread = new ConnectThread(bluetoothDevice);
        _connectThread.start();
        // The state becomes 2 in connected(), or returns to 0 when the attempt fails and
        // cancelEverything() runs.
        setState(1);
    }

    /**
     * Start connectionThread to manage connecting and make the connection with a BluetoothDevice
     *
     * @param socket BluetoothSocket from established connection
     * @param bluetoothDevice Connected device
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice bluetoothDevice) {
        // Cancel the thread that completed the connection
        cancelEverything();

        // Start the thread to manage the connection and perform transmissions
        _connectedThread = new ConnectedThread(socket);
        _connectedThread.start();
        // ConnectedThread.cancel() returns early while this is false, so its socket is closed at
        // most once through it.
        _socketOpen = true;
        // This must follow cancelEverything(), which resets the state to 0.
        setState(2);
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED"));
    }

    /**
     * Cancel all threads
     */
    private synchronized void cancelEverything() {
        if (_connectThread != null) {
            _connectThread.cancel();
            _connectThread = null;
        }
        if (_connectedThread != null) {
            _connectedThread.cancel();
            _connectedThread = null;
        }
        // This always leaves the state at 0. Callers that need another state set it after this
        // call.
        setState(0);
    }

    /**
     * Send message, which is based on {@link IDeviceRequest} class
     *
     * @param request Device message
     */
    @Override
    public void send(IDeviceRequest request) {
        // Starts empty, so a failed UTF-8 encoding still reports and writes a zero-length request.
        byte bRequest[] = new byte[0];
        // Wait for protocol negotiations, which only a live link can end
        while (!protocolNegotiated && getState() == 2) {
            // Wait in order to get correct request message
            SystemClock.sleep(50);
        }
        // Read only after negotiation, because negotiation is what may switch the type to SFWU.
        CustomApplication.ProtocolType protocolType = CustomApplication.getProtocolType();
        if (protocolType == CustomApplication.ProtocolType.SFWU_PROTOCOL) {
            SFWU sfwu = SFWU.getInstance();

            // Raw requests carry ready-made bytes and skip SFWU framing.
            if(request instanceof SfwuRawCommDeviceRequest){
                bRequest = ((SfwuRawCommDeviceRequest) request).getBytes();
            } else {
                bRequest = sfwu.getRequest(request.getSFWUCommand(), request.getSFWUData());
            }
        } else {
            // Create message based on protocol type
            // In case of STC protocol add carriage return
            String requestString = request.getXmlString();

            try {
                // Incoming STC messages end with byte 4 instead, as read in ConnectedThread.
                bRequest = (requestString + "\r").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.debug(e.getMessage(), e);
            }
        }
        // Pass the request to the handler
        _handler.obtainMessage(3, -1, -1, bRequest)
                .sendToTarget();
        // Synchronize a copy of the ConnectedThread
        if (_state != 2) return;
        // The request has already gone to the handler, so it is reported even when nothing is
        // connected and nothing is written.
        ConnectedThread r;
        synchronized (this) {
            // The state is checked again under the lock because the connection can drop after the
            // unsynchronized check. The write itself stays outside the lock, so a blocking socket
            // write does not hold the monitor that connect, disconnect and connectionLost need.
            if (_state != 2) return;
            r = _connectedThread;
        }
        // Perform the write unsynchronized
        r.write(bRequest);
    }

    /**
     * Indicate that the connection was lost and notify listeners.
     */
    public synchronized void connectionLost() {
        // Cancel everything
        cancelEverything();
        CustomApplication.sendLocalBroadcast(
                new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED"));

    }

    @Override
    public String getConnectionType() {
        return TAG;
    }

    /**
     * This thread runs during a connection establishment with a BluetoothDevice.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * This is the SPP UUID
         *
         * Universally Unique Identifier
         */
        private final UUID _uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmpSocket = null;
            try {
                // The insecure RFCOMM socket does not require an authenticated link key.
                tmpSocket = device.createInsecureRfcommSocketToServiceRecord(_uuid);
            } catch (IOException e) {
                Logger.debug(TAG, e.getMessage());
            }
            mmSocket = tmpSocket;
        }

        @Override
        public void run() {

            // An ongoing inquiry competes with the RFCOMM connect, so discovery is stopped first.
            if (_bluetoothAdapter.isDiscovering()) {
                _bluetoothAdapter.cancelDiscovery();
            }
            try {
                // A socket that could not be created fails like a connect that fails.
                if (mmSocket == null) {
                    throw new IOException("No socket");
                }
                // Try to connect to the device through the socket. It will block
                // until it succeeds or throws an exception
                mmSocket.connect();
            } catch (IOException e) {
                Logger.debug(TAG, "CONNECT ERROR");
                synchronized (BtAdapter.this) {
                    // An attempt that a later connect() cancelled ends quietly, leaving the new
                    // attempt alone.
                    if (_connectThread != this) {
                        return;
                    }
                }
                try {
                    // Close the socket
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                    _socketOpen = false;
                    cancelEverything();
                } catch (IOException e2) {
                    Logger.debug(TAG, "CLOSING CONNECTION");
                }
                // Connection failed, notify listeners
                if (isPairedWithDevice(mmDevice)) {
                    CustomApplication.sendLocalBroadcast(
                            new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_CONNECT_FAILED"));
                } else {
                    CustomApplication.sendLocalBroadcast(
                            new Intent("com.ixnotix.topbrewer.intent.action.BLUETOOTH_PAIRING_FAILED"));
                }
                return;
            }
            // Reset variable for our connection try
            synchronized (BtAdapter.this) {
                // A cancelled attempt, whose socket is closed already, stops here.
                if (_connectThread != this) {
                    return;
                }
                // Cleared before connected() so that its cancelEverything() does not close the
                // socket that has just connected.
                _connectThread = null;
            }

            // Manage the connection with this device
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            // A socket that could not be created has nothing to close.
            if (mmSocket == null) {
                return;
            }
            synchronized (mmSocket) {
                // Closed even while still connecting, so a pending connect() fails.
                try {
                    mmSocket.close();
                    _socketOpen = false;
                } catch (IOException e) {
                    Logger.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * This thread runs during a connection with a BluetoothDevice.
     * Manages data sent/recieved.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private SFWU sfwu;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.error(TAG, "temp sockets not created", e);
            }
            // Reset protocol data
            protocolNegotiated = false;
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            sfwu = SFWU.getInstance();
        }

        public void protocolNegotiate(ByteArrayOutputStream buffer) {
            try {
                // Read until end of current stream
                if (mmInStream != null && mmInStream.available() > 0) {
                    for (int i = 0; i < mmInStream.available(); i++) {
                        buffer.write(mmInStream.read());
                    }
                }

                // Negotiation decides only once at least 16 bytes are buffered. If they contain a
                // NOP packet, SFWU is selected and the buffer is dropped. Otherwise the stored
                // protocol type is not changed and the bytes stay buffered as the start of the
                // next message.
                if(buffer.toByteArray().length >= 16) {
                    // Check for a NOP packet
                    if (sfwu.hasNop(buffer.toByteArray())) {
                        // Set SFWU protocol
                        CustomApplication.setProtocolType(CustomApplication.ProtocolType.SFWU_PROTOCOL);
                        // Reset rest of the stream data
                        buffer.reset();
                    }
                    // Device is protocol negotiated
                    protocolNegotiated = true;
                } else {
                    // Below 16 bytes, this pause keeps the caller's negotiation loop in run() from
                    // spinning.
                    SystemClock.sleep(50);
                }

            } catch (IOException e) {
                Logger.error(TAG, "disconnected", e);
            }
        }

        @Override
        public void run() {
            CustomApplication.ProtocolType protocolType;
            // Time spent waiting for data while the protocol is not negotiated
            int countWaiting = 0;
            // Idle-input timeout for negotiation: after waitUntil empty polls of sleepInterval
            // each, 7 × 50 ms = 350 ms, STC is assumed.
            int waitUntil = 7;
            int sleepInterval = 50;

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // This loop only runs while an input stream exists, so the thread ends at once if the
            // streams could not be obtained.
            while (mmInStream != null) {
                try {
                    // Check if something is in the stream
                    if (mmInStream.available() > 0) {

                        // Until a decision is made, each pass hands the bytes to
                        // protocolNegotiate() and starts over, so the idle timeout below also
                        // decides when fewer than 16 bytes arrive.
                        if (!protocolNegotiated) {
                            protocolNegotiate(buffer);
                            continue;
                        }

                        protocolType = CustomApplication.getProtocolType();
                        // Check which protocol user is using
                        if (protocolType == CustomApplication.ProtocolType.SFWU_PROTOCOL) {
                            // Read until end of current stream
                            for (int i = 0; i < mmInStream.available(); i++) {
                                buffer.write(mmInStream.read());
                            }
                            // Check if there are packets available in current stream
                            byte[] data = sfwu.packetAvailable(buffer.toByteArray());
                            // On null, the bytes read so far stay in the buffer and the next pass
                            // appends to them.
                            if (data != null) {
                                if (sfwu.sfwuHeaderVerify(data) && sfwu.sfwuCmdVerify(data)) {
                                    // Get full buffer
                                    byte[] buff = sfwu.getStreamBuffer();
                                    // Reset buffer
                                    buffer.reset();
                                    // Write remainder of buffer
                                    for (int j = 0; j < buff.length; j++) {
                                        buffer.write(buff[j]);
                                    }
                                    // Packets of types 3 and 4 are the machine's own, never an
                                    // answer: they go only to the broadcast below.
                                    if (_handler != null && data[2] != 3 && data[2] != 4) {
                                        _handler.obtainMessage(2, -1, -1, data)
                                                .sendToTarget();
                                    }
                                    // Broadcast raw packets of command types 3 and 4
                                    if (data[2] == 3 || data[2] == 4) {
                                        Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU");
                                        intent.putExtra("DEVICE_RESPONSE", data);
                                        CustomApplication.sendLocalBroadcast(intent);
                                    }
                                }
                            }
                        } else {
                            // Use STC protocol per default
                            // Pattern on how to find end of buffer data in case of STC protocol
                            char delim = 4;

                            // We know that there is new data in the buffer
                            int tmpInt;
                            // Read full XML request if finishing char is found (delim)
                            while ((tmpInt = mmInStream.read()) != delim) {
                                // read() returns -1 at end of stream. Without this throw, -1 would
                                // be written as byte 0xFF and the loop would never end.
                                if (tmpInt == -1) {
                                    throw new IOException("End of stream reached");
                                }
                                buffer.write(tmpInt);
                            }
                            // Convert bytes to string from UTF-8
                            String response = new String(buffer.toByteArray(), "UTF-8");
                            // After getting whole request within buffer, reset ByteArrayOutputStream
                            buffer.reset();
                            // Pass the response to the handler, if one is set
                            if (_handler != null) {
                                _handler.obtainMessage(2, -1,
                                        -1, response).sendToTarget();
                            }
                        }
                    } else {
                        SystemClock.sleep(sleepInterval);
                        if(!protocolNegotiated) {
                            countWaiting += sleepInterval;
                            if(countWaiting >= sleepInterval * waitUntil) {
                                // Default is STC protocol, when device doesn't have SFWU
                                protocolNegotiated = true;
                                countWaiting = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read error, including end of stream, ends the reader thread. The link is
                    // reported lost unless it was cancelled, which replaced this thread already.
                    Logger.error(TAG, "disconnected", e);
                    synchronized (BtAdapter.this) {
                        if (_connectedThread == this) {
                            connectionLost();
                        }
                    }
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                // A failed write is treated as a lost link: both threads are cancelled and a
                // disconnect is broadcast.
                connectionLost();
                Logger.error(TAG, "Exception during write", e);
            }
        }

        public void cancel() {
            synchronized (mmSocket) {
                if (!_socketOpen) {
                    return;
                }
                try {
                    // Failures while closing the streams are swallowed, so the socket close below
                    // still runs.
                    try {
                        mmInStream.reset();
                        mmInStream.close();
                        mmOutStream.flush();
                        mmOutStream.close();
                    } catch (Exception e) {
                        mmInStream = null;
                        mmOutStream = null;
                    }
                    mmSocket.close();
                    _socketOpen = false;
                } catch (IOException e) {
                    Logger.error(TAG, "close() of connect socket failed", e);
                }
            }
        }
    }
}
