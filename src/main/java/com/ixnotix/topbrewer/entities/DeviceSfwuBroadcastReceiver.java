/*
 * Rebuilds firmware-channel packets from raw chunks that arrive by broadcast, then dispatches each
 * complete packet. The chunks from each RESPONSE_RAW_SFWU intent are appended to a static stream
 * buffer shared by every receiver instance. After each append, SFWU.packetAvailable checks whether
 * the buffer holds a whole packet. A packet that passes the header and command checks is routed by
 * its byte at index 2, either to a firmware-update job or to a cloud job, possibly after being
 * joined with earlier packets in a static compose buffer. Connect and disconnect broadcasts cancel
 * pending firmware work and clear the stream buffer.
 */
package com.ixnotix.topbrewer.entities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnotix.topbrewer.AppSettings;
import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.network.CoffeeCloudJob;
import com.ixnotix.topbrewer.network.FirmwareUpdateJob;
import com.ixnotix.topbrewer.responses.DeviceResponseFactory;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.SfwuRawResponse;
import com.ixnotix.topbrewer.sfwu.SFWU;
import com.ixnotix.topbrewer.sfwu.SfwuComposedData;
import com.ixnotix.topbrewer.utils.Logger;
import com.ixnotix.topbrewer.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The Class DeviceSfwuBroadcastReceiver.
 */
public class DeviceSfwuBroadcastReceiver extends BroadcastReceiver {

    /** The Constant TAG. */
    private final String TAG = "DeviceSfwuBroadcastReceiver";

    /**
     * Static, so partial packets survive across onReceive calls and receiver instances. It holds
     * every byte written since the last complete packet or reset.
     */
    private static final ByteArrayOutputStream STREAM_BUFFER = new ByteArrayOutputStream();
    /**
     * Collects composeable packets across broadcasts for getComposedData to join. Unlike the
     * stream buffer, it is not cleared on connect or disconnect.
     */
    private static final SfwuComposedData COMPOSE_BUFFER = new SfwuComposedData();

    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Once 2056 bytes have built up without a complete packet, the first byte and the bytes
        // up to the next 0xAA are dropped, so a header whose packet never completes is skipped.
        if (STREAM_BUFFER.size() >= 2056) {
            rotateBuffer(STREAM_BUFFER);
        }

        if ("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED".equals(action)) {
            FirmwareUpdateJob.cancelWork(context);
            // Bytes left over from an earlier connection would otherwise be placed in front of the
            // new stream and spoil the first packet.
            STREAM_BUFFER.reset();
            QueueRunnerService_.intent(CustomApplication.getContext()).action("com.ixnotix.topbrewer.intent.action.RESPONSE_CMD_ROUTABLE").start();
        } else if ("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED".equals(action)) {
            FirmwareUpdateJob.cancelWork(context);
            STREAM_BUFFER.reset();
        }

        // This check is separate from the connection branches above, so raw data is handled
        // whenever the action matches, whatever came before.
        if ("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU".equals(action)) {
            IDeviceResponse response = DeviceResponseFactory.newInstance(intent);

            // Any other response type from the factory, including null, is ignored because
            // instanceof is false for it.
            if (response instanceof SfwuRawResponse) {
                byte[] rawResponse = ((SfwuRawResponse) response).getBytes();

                Logger.debug("Got a packet via broadcast " + Conv.bytesToHexString(rawResponse));

                try {
                    STREAM_BUFFER.write(rawResponse);
                    SFWU  sfwu = SFWU.getInstance();
                    // packetAvailable receives a copy of everything buffered. A null result means
                    // more bytes are needed, and the buffer is kept as it is for the next
                    // broadcast.
                    byte[] packet = sfwu.packetAvailable(STREAM_BUFFER.toByteArray());
                    if(packet != null){
                        // The whole buffer is emptied, including any bytes that came after the
                        // returned packet.
                        STREAM_BUFFER.reset();

                        // A packet that fails either check is dropped without logging, since the
                        // buffer was already cleared.
                        if(sfwu.sfwuHeaderVerify(packet) && sfwu.sfwuCmdVerify(packet)){
                            // The six random characters tag every log line and the job for this
                            // packet, so they can be matched later.
                            final String requestId = StringUtils.generateRandomString(6);

                            Logger.debug("[" + requestId + "] Got SFWU packet from machine " + Conv.bytesToHexString(packet));

                            // The byte at index 2 chooses the route. A packet with any other value
                            // there is verified but then dropped without logging.
                            if(packet[2] == (byte) 0x03){
                                if (AppSettings.ENABLE_SFWU_FIRMWARE_UPDATE) {
                                    // The whole verified packet is handed to the job, not just its
                                    // extracted data.
                                    FirmwareUpdateJob.scheduleWork(context, packet, requestId);
                                } else {
                                    Logger.debug("Firmware update feature disabled: Disregarding packet");
                                }
                            } else if(packet[2] == (byte) 0x04) {
                                // getComposedData returns null while nothing is ready, and in that
                                // case no cloud job is scheduled for this packet.
                                if (COMPOSE_BUFFER.isPacketComposeable(packet)) {
                                    Logger.debug("[" + requestId + "] Composing packet data");

                                    COMPOSE_BUFFER.addPacket(packet);

                                    byte[] composedPktData = COMPOSE_BUFFER.getComposedData(sfwu);
                                    if (composedPktData != null) {
                                        Logger.debug("[" + requestId + "] Complete composed data: " + Conv.bytesToHexString(composedPktData));
                                        CoffeeCloudJob.scheduleWork(context, composedPktData, requestId);
                                    }
                                } else {
                                    // A packet that is not composeable has its data extracted and
                                    // sent to the cloud job by itself.
                                    CoffeeCloudJob.scheduleWork(context, sfwu.extractData(packet), requestId);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.error("failed to write to buffer" + STREAM_BUFFER, e);
                }
            }
        }
    }

    /**
     * Removes the header garbage chunk of buffer (begin from the next valid 0xAA header byte): in case when we've "caught" incoming traffic not from the beginning
     * @param stream
     */
    private void rotateBuffer(ByteArrayOutputStream stream) {
        // The search starts after the first byte, so a stale header there is dropped too. If no
        // other 0xAA byte is present, the buffer is left empty and all its bytes are discarded.
        final byte[] bytes = stream.toByteArray();
        stream.reset();

        for (int i = 1; i < bytes.length; i++) {
            if (bytes[i] == (byte)0xAA) {
                try {
                    // Keeps the bytes from the found 0xAA onward. For example, the buffer AA 01 02
                    // AA 05 becomes AA 05.
                    stream.write(Arrays.copyOfRange(bytes, i, bytes.length));
                } catch (IOException e) {
                    Logger.error("failed to rotate buffer" + STREAM_BUFFER, e);
                }
                // Only the first later 0xAA is used, even if more follow.
                break;
            }
        }
    }
}
