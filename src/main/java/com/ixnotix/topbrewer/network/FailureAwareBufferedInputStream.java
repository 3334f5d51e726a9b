/*
 * Wraps a buffered input stream so that an IOException from any read overload is recorded in a
 * flag before being rethrown. SfwuTpcSocket checks the flag to tell that the connection broke and
 * must be reopened.
 */
package com.ixnotix.topbrewer.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class FailureAwareBufferedInputStream extends BufferedInputStream {

    /**
     * Set on the first failed read and never cleared; the socket wrapper replaces the stream
     * instead of resetting it.
     */
    private boolean failure;

    FailureAwareBufferedInputStream(InputStream in) {
        super(in);
    }

    public boolean hasFailure() {
        return failure;
    }

    @Override
    public synchronized int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        try {
            return super.read(b);
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }
}
