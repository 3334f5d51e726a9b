/*
 * Wraps a raw byte reply and reads its first byte as an on/off flag.
 */
package com.ixnotix.topbrewer.responses;

public class InternetRoutableDeviceResponse extends DeviceResponse {

    private static final long serialVersionUID = 505790339884198L;

    private final byte[] bytes;

    public InternetRoutableDeviceResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Null or empty bytes count as off; only a first byte of exactly 1 is on, so a first byte of 2
     * gives false.
     */
    public boolean isTurnedOn() {
        if (bytes == null || bytes.length <= 0) {
            return false;
        }
        return (bytes[0] == 1);
    }
}
