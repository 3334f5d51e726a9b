/*
 * Wraps a data output stream so that an IOException from any write overload is recorded in a flag
 * before being rethrown. SfwuTpcSocket checks the flag to decide whether to open a fresh
 * connection.
 */
package com.ixnotix.topbrewer.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class FailureAwareDataOutputStream extends DataOutputStream {

    /**
     * Stays true once set; a failed stream is replaced together with its socket rather than
     * reused.
     */
    private boolean failure;

    FailureAwareDataOutputStream(OutputStream out) {
        super(out);
    }

    public boolean hasFailure() {
        return failure;
    }

    @Override
    public synchronized void write(int oneByte) throws IOException {
        try {
            super.write(oneByte);
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }

    @Override
    public void write(byte[] buff) throws IOException {
        try {
            super.write(buff);
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }

    @Override
    public synchronized void write(byte[] buff, int off, int len) throws IOException {
        try {
            super.write(buff, off, len);
        } catch (IOException e) {
            failure = true;
            throw e;
        }
    }
}
