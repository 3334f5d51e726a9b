/*
 * Keeps one TCP connection with its wrapped streams. The connection opens lazily on the first
 * getter call and is replaced whenever the socket is closed or either stream has recorded an I/O
 * failure. All three getters run the same check, so a caller that takes the output and then the
 * input gets streams of one connection unless a failure occurred in between.
 */
package com.ixnotix.topbrewer.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A wrapper class that handles the lifecycle of a socket that deals with bytes according to the
 * SFWU format. The SFWU server may close the connection of an existing socket so we have
 * to be able to automatically initiate new connections.
 */
public class SfwuTpcSocket {

    private Socket mSocket;

    private FailureAwareDataOutputStream mOut;

    private FailureAwareBufferedInputStream mIn;
    private final static String SERVER_ADDRESS = "firmware.example";
    private final static int SERVER_PORT = 80;

    public SfwuTpcSocket() {
    }

    /**
     * Never returns null: a missing or broken connection is replaced first, and a failure to
     * connect is thrown to the caller.
     */
    public Socket getSocket() throws IOException {
        if (!isConnected()) {
            openNewConnection();
        }

        return mSocket;
    }

    /**
     * This method is responsible for ensuring that the socket is open and available for use.
     * The caller should use this as the source for their I/O streams.
     *
     * @return a {@link OutputStream} backed by a {@link Socket}
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        if (!isConnected()) {
            openNewConnection();
        }

        return mOut;
    }

    public InputStream getInputStream() throws IOException {
        if (!isConnected()) {
            openNewConnection();
        }

        return mIn;
    }


    private void openNewConnection() throws IOException {
        /**
         * It's possible that the server can terminate the connection without us realising it,
         * so we open a new connection and ensure that the old one is closed.
         * Since it's possible that the exception may be thrown before we even get here
         * it should not be allowed to stop us from attempting a fresh connection.
         */
        safelyCloseExistingConnection();

        // Each read on the new socket waits at most 250 ms; a timeout throws, which flags the
        // input stream and forces a new connection on the next call.
        mSocket = new Socket(SERVER_ADDRESS, SERVER_PORT);
        mSocket.setSoTimeout(250);

        // Fresh wrappers start with their failure flags cleared, which lets isConnected report
        // true again.
        mOut = new FailureAwareDataOutputStream(mSocket.getOutputStream());
        mIn = new FailureAwareBufferedInputStream(mSocket.getInputStream());
    }

    /**
     * All conditions must hold; after a read timeout mIn.hasFailure() is true, so this returns
     * false although the socket is still open.
     */
    private boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed()
                && mOut != null && !mOut.hasFailure()
                && mIn != null && !mIn.hasFailure();
    }

    private void safelyCloseExistingConnection() {
        if (mIn != null) {
            try {
                mIn.close();
            } catch (Exception e) {
                // swallow this - it's best effort to close the connection
            }
        }

        if (mOut != null) {
            try {
                mOut.close();
            } catch (Exception e) {
                // swallow this - it's best effort to close the connection
            }
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception e) {
                // swallow this - it's best effort to close the connection
            }
        }

        // Clearing the fields keeps isConnected false even if the following Socket constructor
        // throws, so the next call tries again.
        mIn = null;
        mOut = null;
        mSocket = null;
    }
}
