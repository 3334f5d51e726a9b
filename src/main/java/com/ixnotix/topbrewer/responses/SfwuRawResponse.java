/*
 * Wraps an undecoded byte reply; getBytes returns the same array it was given, so changes to it
 * show through.
 */
package com.ixnotix.topbrewer.responses;

public class SfwuRawResponse extends DeviceResponse {

    private static final long serialVersionUID = 505790324835884198L;

    private final byte[] bytes;

    public SfwuRawResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
