/*
 * Watches activity starts and stops across the whole app to tell when it has gone to the
 * background, then stops QueueRunnerService_ and disconnects the shared Bluetooth connection. The
 * lifecycle watcher keeps a count of started activities. When the count falls to zero, a delayed
 * check runs on handler, and only if the count is still zero does it mark the app as background
 * and call onBackground. A start that brings the count back to one cancels that pending check.
 * suspend and resume gate the disconnect, and init needs _context set first because it registers a
 * local broadcast receiver with it.
 */
package com.ixnotix.topbrewer.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.services.observer.LifeCycleObserver;
import com.ixnotix.topbrewer.utils.Logger;

public class DisconnectionService {

    /**
     * Delay in milliseconds before a zero count is treated as background, giving another activity
     * time to start and cancel the check.
     */
    private static final long CHECK_DELAY = 500L;

    protected Context _context;
    /**
     * Set when the delayed check declares the app backgrounded; cleared on return to the
     * foreground or after a disconnect.
     */
    private boolean _shouldDisconnectBluetooth;
    /**
     * While true, onBackground leaves the connection alone.
     */
    private boolean suspended;

    private String lastConnectedDevice;

    /**
     * Counted even for configuration changes, so every increment in start has a matching decrement
     * in stop.
     */
    private int startedCount;
    private boolean foreground;
    /**
     * Created in init, so it posts to the Looper of the thread that calls init.
     */
    private Handler handler;

    protected void init() {
        initHandlerForCallbacks();
        registerListenerForReset();
    }

    private void initHandlerForCallbacks() {
        handler = new Handler();
        LifeCycleObserver.getInstance().addWatcher(
                new LifeCycleObserver.WatcherAdapter() {
                    @Override
                    public void start(Activity activity) {
                        ++startedCount;
                        // Only the 0 to 1 transition means the app came to the front; a start
                        // caused by a configuration change, such as an activity recreated on
                        // rotation, is ignored.
                        if (startedCount == 1) {
                            if (!activity.isChangingConfigurations()) {
                                // went foreground
                                handler.removeCallbacksAndMessages(null);
                                // The flag keeps a repeated start from resetting and logging
                                // twice, while the pending background check is cancelled either
                                // way.
                                if (!foreground) {
                                    foreground = true;

                                    _shouldDisconnectBluetooth = false;

                                    Logger.debug("went foreground - " + activity.getLocalClassName());
                                }
                            }
                        }
                    }

                    @Override
                    public void stop(final Activity activity) {
                        --startedCount;
                        // Only the 1 to 0 transition schedules the background check.
                        if (startedCount == 0) {
                            if (!activity.isChangingConfigurations()) {
                                // went background
                                final String activityName = activity.getLocalClassName();
                                // The check is deferred by CHECK_DELAY and then tests the count
                                // again, so stopping one activity and starting another within 500
                                // ms does not disconnect.
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (startedCount == 0) {
                                                    foreground = false;

                                                    _shouldDisconnectBluetooth = true;

                                                    Logger.debug("went background - " + activityName);
                                                    onBackground();
                                                }
                                            }
                                        },
                                        CHECK_DELAY);
                            }
                        }
                    }
                });
    }

    /**
     * Acts only when not suspended, the flag is set, and a connection exists and reports
     * connected. The queue service is stopped before the connection is closed, and the flag is
     * then cleared; if any condition fails, the flag keeps its value.
     */
    private void onBackground() {

        if (!suspended) {
            if (_shouldDisconnectBluetooth) {
                if (CustomApplication.getConnection() != null && CustomApplication.getConnection().isConnected()) {
                    Intent intent = new Intent(_context, QueueRunnerService_.class);
                    _context.stopService(intent);
                    CustomApplication.getConnection().disconnect();
                    _shouldDisconnectBluetooth = false;
                }
            }
        }

    }


    private void registerListenerForReset() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED");
        filter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(_context);
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED")) {

                } else
                if (action.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")) {

                }
            }
        };

        lbm.registerReceiver(receiver, filter);
    }

    private void clear() {
        lastConnectedDevice = null;
        suspended = false;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void setLastConnectedDevice(String lastConnectedDevice) {
        this.lastConnectedDevice = lastConnectedDevice;
    }

    /**
     * Returns false when no device is stored, and so also for a null name; otherwise compares with
     * equals.
     */
    public boolean isLastConnectedDevice(String name) {
        return lastConnectedDevice != null && lastConnectedDevice.equals(name);
    }

}
