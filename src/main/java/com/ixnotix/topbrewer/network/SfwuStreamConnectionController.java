/*
 * Exchanges one request for one reply over a byte-stream connection using SFWU framing. sendBytes
 * writes the request, then reads the reply one byte at a time. After every byte it asks SFWU
 * whether the bytes so far hold a complete packet whose header and command pass their checks. The
 * Connection supplies the streams, and errors are returned in the Response rather than thrown.
 */
package com.ixnotix.topbrewer.network;

import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.sfwu.SFWU;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SfwuStreamConnectionController {
    public interface Response {
        boolean isSuccess();

        byte[] getReceived();

        String getErrorMessage();

        Throwable getError();
    }

    /**
     * Both streams are requested at each send, so an implementation can reconnect between sends;
     * they must belong to the same connection.
     */
    public interface Connection {

        OutputStream getOutput() throws IOException;

        InputStream getInput() throws IOException;
    }

    private final Connection mConnection;
    private static final boolean LOG_FULL_RESPONSES = Boolean.valueOf("false");

    public SfwuStreamConnectionController(Connection connection) {
        this.mConnection = connection;
    }

    /**
     * A long worker method that must run on a separate thread
     *
     * @param content the content to be sent
     * @return an {@link Response } object that encapsulates the response from the server
     */
    public Response sendBytes(byte[] content) {
        try {
            OutputStream outToServer = mConnection.getOutput();
            InputStream inFromServer = mConnection.getInput();

            outToServer.write(content, 0, content.length);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            SFWU sfwu = SFWU.getInstance();
            byte[] packet;
            while (true) {
                // If the stream has a read timeout, expiry surfaces as an IOException and ends in
                // the catch below as a failure.
                int read = inFromServer.read(); // hang here until something is read
                if (read == -1) { // end of stream - the server closed the connection
                    // The failure message carries the hex of whatever bytes arrived before the
                    // close, possibly none.
                    return new ResponseImpl("failed to receive bytes " + Conv.bytesToHexString(outBuffer.toByteArray()), null);
                }
                outBuffer.write((byte) read);
                // the SFWU code expects to inspect the entire contents of the byte buffer, so we pass the entire content in.
                packet = sfwu.packetAvailable(outBuffer.toByteArray());
                if (LOG_FULL_RESPONSES) Logger.debug("[ got bytes ] "
                        + Conv.bytesToHexString(outBuffer.toByteArray())
                        + " packet "
                        + Conv.bytesToHexString(packet));

                // Reading continues until a packet is found and both checks pass; a candidate that
                // fails a check is ignored rather than reported.
                if (packet == null || !sfwu.sfwuHeaderVerify(packet) || !sfwu.sfwuCmdVerify(packet)) {
                    continue;
                }
                break;
            }
            return new ResponseImpl(packet);
        } catch (Exception e) {
            return new ResponseImpl("failed to send bytes", e);
        }
    }

    /**
     * A success always carries a non-null packet and a failure an empty one, so getReceived never
     * returns null.
     */
    private static class ResponseImpl implements Response {
        private final boolean success;
        private final byte[] packet;
        private final String errorMessage;
        private final Throwable throwable;

        // success
        private ResponseImpl(byte[] packet) {
            this.packet = packet;
            this.success = true;
            this.errorMessage = "";
            this.throwable = null;
        }

        // failure
        private ResponseImpl(String errorMessage, Throwable t) {
            this.packet = new byte[0];
            this.success = false;
            this.errorMessage = errorMessage;
            this.throwable = t;
        }

        @Override
        public byte[] getReceived() {
            return this.packet;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public Throwable getError() {
            return throwable;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }
    }
}
