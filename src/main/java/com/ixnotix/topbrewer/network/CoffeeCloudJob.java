/*
 * Sends one event from a JSON payload to a REST endpoint as a WorkManager job that only runs while
 * a network is connected. scheduleWork hex-encodes the payload bytes into the job's input data.
 * doWork decodes them, takes the single top-level key as the event type and posts that key's
 * nested object. For "report" events it first adds a relay object with the OS, device and app
 * version and the best last known location. HTTP and I/O failures go through retryOrFail, while
 * malformed input or any other exception ends the job as failed.
 */
package com.ixnotix.topbrewer.network;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoffeeCloudJob extends Worker {

    private static final String EXTRA_BYTES = "EXTRA_BYTES";

    private static final String EXTRA_LOGGING_ID = "EXTRA_LOGGING_ID";

    private static final String JOB_TAG = "coffee_cloud";

    public CoffeeCloudJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * Each call enqueues an independent job, so repeated calls send the event repeatedly rather
     * than replacing one another; loggingId is carried only to prefix log lines.
     */
    public static void scheduleWork(Context context, byte[] bytes, final String loggingId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString(EXTRA_BYTES, Conv.bytesToHexString(bytes))
                .putString(EXTRA_LOGGING_ID, loggingId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CoffeeCloudJob.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag(JOB_TAG)
                .build();
        WorkManager.getInstance().enqueue(request);
    }

    @Override
    public Result doWork() {
        final Data input = getInputData();
        final byte[] data = Conv.hexStringAsBytes(input.getString(EXTRA_BYTES));
        final String loggingId = input.getString(EXTRA_LOGGING_ID);
        final Location lastKnownLocation = getLastKnownLocation(getApplicationContext());

        try {
            JSONObject requestBody = new JSONObject(Conv.toString(data));
            JSONObject optionalParams;

            Iterator<String> eventTypeIter = requestBody.keys();
            // Only the first key is used; an empty object skips this block and the job fails
            // without logging anything.
            if (eventTypeIter.hasNext()) {
                // there would only be one event type - should maybe fail if there are more than one
                final String eventType = eventTypeIter.next();
                optionalParams = requestBody.getJSONObject(eventType);
                if ("report".equals(eventType)) {
                    JSONObject relay = new JSONObject()
                            .put("systemVersion", android.os.Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
                            .put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")")
                            .put("appVersion", "1.3.0-beta8 (96)");
                    if (lastKnownLocation != null) {
                        relay.put("location", new JSONArray(new double[]{
                                lastKnownLocation.getLatitude(),
                                lastKnownLocation.getLongitude()
                        }));
                    }
                    optionalParams.put("relay", relay);
                }

                // The nested object is turned into JSON text here, after the relay was added, so
                // for {"report":{"a":1}} the posted body holds both a and relay.
                final String eventTypeParam = requestBody.getString(eventType);

                Map<String, String> headers = new HashMap<>();
                headers.put("Coffee-Key", "YOUR_COFFEE_CLOUD_KEY");
                try {
                    NetworkRESTClient postClient = new NetworkRESTClient();
                    String urlString = "https://cloud.example/rest/events/" + eventType;
                    Logger.debug("[" + loggingId + "] POST to server: " + urlString + " : " + eventTypeParam);
                    NetworkRESTClient.Response response = postClient.postJson(urlString, headers, eventTypeParam);
                    // isSuccess is true only for status 200 to 299; any other status may be
                    // retried, with the response text as the error message.
                    if (response.isSuccess()) {
                        Logger.debug("[" + loggingId + "] POST to server succeeded");
                        return Result.success();
                    } else {
                        return retryOrFail(loggingId, new IllegalStateException(response.toString()));
                    }
                } catch (IOException e) {
                    // Only IOException is retried here; any other exception from postJson falls to
                    // the outer catch and fails the job at once.
                    return retryOrFail(loggingId, e);
                }
            }
        } catch (Exception e) {
            Logger.error("[" + loggingId + "] Failed to send to Coffee Cloud", e);
        }
        return Result.failure();
    }

    /**
     * Keeps the fix with the smallest accuracy radius among enabled providers, so a 5 m fix wins
     * over a 40 m one; providers without a fix are skipped. Any exception, such as a missing
     * location permission, is logged and the best fix found before it is returned, possibly null.
     */
    private static Location getLastKnownLocation(Context context) {
        Location returnLocation = null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = lm.getProviders(true);
            for (String provider : providers) {
                Location currentlyComparedLocation = lm.getLastKnownLocation(provider);
                if (currentlyComparedLocation != null) {
                    if (returnLocation == null || currentlyComparedLocation.getAccuracy() < returnLocation.getAccuracy()) {
                        returnLocation = currentlyComparedLocation;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to get last known location", e);
        }
        return returnLocation;
    }

    /**
     * Run attempts count from zero, so runs with counts 0 to 3 ask for a retry and the fifth run
     * fails for good; each retry reruns doWork from the start and rebuilds the body.
     */
    private Result retryOrFail(String loggingId, Exception e) {
        Logger.debug("[" + loggingId + "] POST to server failed: run " + getRunAttemptCount(), e);

        // Retry while the run attempt count is at most three, then give up
        return getRunAttemptCount() <= 3 ? Result.retry() : Result.failure();
    }
}
