package com.ixnotix.topbrewer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.ixnotix.topbrewer.requests.IDeviceRequest;

/**
 * Interface for create connection between phone and plattform
 */
public interface IDeviceConnection {

    /**
     * Method to initialize the connection
     *
     * @param handler handler for responses from requests sent
     */
    void initialize(Handler handler);
    /**
     * Method to connect
     *
     * @param device the device you want to connect with
     */
    void connect(BluetoothDevice device);
    /**
     * Method to disconnect
     */
    void disconnect();
    /**
     * Method to get the state of the connection
     */
    int getState();

    /**
     * Method to check if the device is connected
     */
    boolean isConnected();

    /**
     * Method to send a request
     */
    void send(IDeviceRequest request);

    /**
     * Method to get the current connection type
     *
     * @return type of connection
     */
   String getConnectionType();
    /**
     * Method to start discovery of devices
     */
    void startDiscovery();
    /**
     * Method to stop discoverying
     */
    void cancelDiscovery();
    /**
     * Method to check if it's discoverying
     */
    boolean isDiscovering();

}
