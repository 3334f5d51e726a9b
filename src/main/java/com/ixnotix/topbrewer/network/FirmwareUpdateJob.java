/*
 * Relays one firmware-update packet to a TCP server and hands the server's reply to the app's
 * queue service, as a WorkManager job that needs a network connection. scheduleWork hex-encodes
 * the packet into the job input and keeps at most one unfinished job per device. doWork sends the
 * bytes over the shared SfwuTpcSocket_ connection through SfwuStreamConnectionController, then
 * starts QueueRunnerService_ with the received packet. Every failure ends the job without a retry.
 */
package com.ixnotix.topbrewer.network;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FirmwareUpdateJob extends Worker {

    private static final String EXTRA_BYTES = "EXTRA_BYTES";

    private static final String EXTRA_LOGGING_ID = "EXTRA_LOGGING_ID";

    private static final String JOB_TAG = "firmware_update_job";

    public FirmwareUpdateJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The unique work name ends with the hex text of bytes 4 and 5, so packets holding 12 34 there
     * share one name. REPLACE cancels an unfinished job of that name, so only the newest packet
     * per device is sent. A packet shorter than 4 bytes makes copyOfRange throw, and one of 4 or 5
     * bytes is padded with zeros.
     */
    public static void scheduleWork(Context context, byte[] bytes, final String loggingId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString(EXTRA_BYTES, Conv.bytesToHexString(bytes))
                .putString(EXTRA_LOGGING_ID, loggingId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FirmwareUpdateJob.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag(JOB_TAG)
                .build();
        String deviceId = Conv.bytesToHexString(Arrays.copyOfRange(bytes, 4, 6));
        WorkManager.getInstance()
                .beginUniqueWork(JOB_TAG + "_" + deviceId, ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

    /**
     * Every request carries this tag, so this cancels the jobs for all devices at once.
     */
    public static void cancelWork(Context context) {
        WorkManager.getInstance()
                .cancelAllWorkByTag(JOB_TAG);
    }

    @Override
    public Result doWork() {
        final Data input = getInputData();
        final byte[] data = Conv.hexStringAsBytes(input.getString(EXTRA_BYTES));
        final String loggingId = input.getString(EXTRA_LOGGING_ID);

        try {
            // The socket is one shared instance, so its connection is reused across jobs and
            // reopened on demand.
            final SfwuTpcSocket tpcSocket = SfwuTpcSocket_.getInstance_(getApplicationContext());
            SfwuStreamConnectionController sfwuConnectionManager
                    = new SfwuStreamConnectionController(new SfwuStreamConnectionController.Connection() {
                @Override
                public OutputStream getOutput() throws IOException {
                    return tpcSocket.getOutputStream();
                }

                @Override
                public InputStream getInput() throws IOException {
                    return tpcSocket.getInputStream();
                }
            });
            Logger.debug("[" + loggingId + "] sending to server: " + Conv.bytesToHexString(data));
            SfwuStreamConnectionController.Response response = sfwuConnectionManager.sendBytes(data);
            if (response.isSuccess()) {
                final byte[] receivedFromServer = response.getReceived();
                Logger.debug("[" + loggingId + "] received packet from server : " + Conv.bytesToHexString(receivedFromServer));
                // The reply is passed on unchanged as raw bytes in an intent extra; this job does
                // not interpret it.
                QueueRunnerService_.intent(CustomApplication.getContext())
                        .action("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU")
                        .extra("_raw_bytes", receivedFromServer)
                        .start();
                return Result.success();
            } else {
                Logger.error("[" + loggingId + "] failed to send to server : " + response.getErrorMessage(), response.getError());
                return Result.failure();
            }
        } catch (Exception e) {
            Logger.error("[" + loggingId + "] Failed to send to SFWU server", e);
            return Result.failure();
        }
    }
}
