// Stands in for the phone's Bluetooth radio (a shadow of BluetoothAdapter): on by default, and
// classic discovery works as a phone's Bluetooth stack does. startDiscovery broadcasts
// ACTION_DISCOVERY_STARTED, then ACTION_FOUND for each ClassicMachine in range (with EXTRA_DEVICE,
// EXTRA_CLASS and EXTRA_NAME), then ACTION_DISCOVERY_FINISHED, from the main looper through the
// application context; cancelDiscovery ends a running discovery with ACTION_DISCOVERY_FINISHED.
// List it in @Config(shadows = {RadioShadow.class, RfcommShadow.class}).
package com.ixnotix.topbrewer.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * All machines are found in one main-looper message and the finish is sent in the next, while a
 * phone's inquiry scan takes about twelve seconds and reports each device as it answers.
 */
@Implements(BluetoothAdapter.class)
public class RadioShadow extends ShadowBluetoothAdapter {

    /** Counts discoveries, so a cancelled one reports nothing more. */
    private int discovery;

    public RadioShadow() {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected synchronized boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        super.startDiscovery();
        final int run = ++discovery;
        final Context context = RuntimeEnvironment.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        main.post(() -> {
            if (isRunning(run)) {
                for (ClassicMachine machine : ClassicMachine.inRangeNow()) {
                    context.sendBroadcast(machine.foundIntent());
                }
            }
        });
        main.post(() -> {
            if (isRunning(run)) {
                finish(context);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected synchronized boolean cancelDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        if (isDiscovering()) {
            discovery++;
            final Context context = RuntimeEnvironment.getApplication();
            new Handler(Looper.getMainLooper()).post(() -> finish(context));
        }
        return super.cancelDiscovery();
    }

    private synchronized boolean isRunning(int run) {
        return run == discovery && isDiscovering();
    }

    private void finish(Context context) {
        synchronized (this) {
            super.cancelDiscovery();
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
}
