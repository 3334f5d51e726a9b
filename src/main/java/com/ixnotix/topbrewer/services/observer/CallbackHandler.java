/*
 * Delivers data to one callback per activity and holds data back while that activity is stopped.
 * create registers a callback, start and stop toggle it, and destroy drops it. update sends to
 * every enabled callback and stores the data in each disabled one, which receives it on its next
 * start. Every delivery is posted to the main thread, so onUpdate runs later even when the caller
 * is already on the main thread.
 */
package com.ixnotix.topbrewer.services.observer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import java.util.Map;

public class CallbackHandler<T> {

    public static final String TAG = "CallbackHandler";
    private final static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the activity instance; an entry keeps its activity referenced until destroy removes
     * it.
     */
    private final Map<Activity, CallbackStateHolder<T>> callbackMap = new ArrayMap<>(4);

    public void create(final Activity activity, boolean isEnabled, Callback<T> callback) {
        CallbackStateHolder<T> callbackStateHolder = new CallbackStateHolder<>(callback);
        if (isEnabled) callbackStateHolder.setEnabled(true);
        callbackMap.put(activity, callbackStateHolder);
    }

    public void start(Activity activity) {
        CallbackStateHolder<T> callbackStateHolder = callbackMap.get(activity);
        if (callbackStateHolder != null) {
            callbackStateHolder.setEnabled(true);
        }
        // Flushes held data for every enabled callback, not only the one just started.
        publishAwaitingData();
    }

    private void publishAwaitingData() {

        if (callbackMap.isEmpty()) return;

        for (CallbackStateHolder<T> callbackStateHolder : callbackMap.values()) {
            if (callbackStateHolder.isEnabled()) {
                if (callbackStateHolder.hasAwaitingData()) {
                    callback(callbackStateHolder.getCallback(), callbackStateHolder.popAwaitingData());
                }
            }
        }
    }


    public void update(T data) {

        if (callbackMap.isEmpty()) return;

        for (CallbackStateHolder<T> callbackStateHolder : callbackMap.values()) {
            updateOrWait(callbackStateHolder, data);
        }
    }

    private void updateOrWait(CallbackStateHolder<T> callbackStateHolder, T data) {
        if (callbackStateHolder.isEnabled()) {
            callback(callbackStateHolder.getCallback(), data);
        } else {
            // Only the latest value is kept; earlier undelivered data is overwritten.
            callbackStateHolder.putAwaitingData(data);
        }
    }

    public void updateSingleInstance(Activity activity, T data) {
        CallbackStateHolder<T> callbackStateHolder = callbackMap.get(activity);
        if (callbackStateHolder != null) {
            updateOrWait(callbackStateHolder, data);
        }
    }

    public void stop(Activity activity) {
        CallbackStateHolder<T> callbackStateHolder = callbackMap.get(activity);
        if (callbackStateHolder != null) {
            callbackStateHolder.setEnabled(false);
        }
    }

    public void destroy(Activity activity) {
        callbackMap.remove(activity);
    }


    // delivers the data on the main thread
    private void callback(final Callback<T> callback, final T data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUpdate(data);
            }
        });
    }
}
