/*
 * Shared base for the app's screens. It has helpers that start the queue-runner service with an
 * action and optional extras, set up the toolbar, open the discovery screen when the Bluetooth
 * link drops, and show logged toasts. onPause and onResume send a local DEVICE_STATUS_TIMER
 * broadcast, which CustomApplication routes to DeviceStatusBroadcastReceiver. The timer is paused
 * whenever a screen leaves the foreground and resumed only while a connection exists and reports
 * connected.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.operations.SessionOperation;
import com.ixnotix.topbrewer.utils.Logger;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void startQueueRunnerService(String action) {
        getDefaultQueueRunnerServiceIntent(action).start();
    }

    /**
     * The Order goes under the extra key "ORDER", and the service must read that same key to get
     * it back.
     */
    protected void startQueueRunnerService(String action, Order order) {
        ServiceIntentBuilder intentBuilder = getDefaultQueueRunnerServiceIntent(action);
        intentBuilder.extra("ORDER", order);
        intentBuilder.start();
    }

    /**
     * The extra keys "_session_cmd" here and "_uniqueIdentifier" and "_menuId" below form the
     * contract with the service, so renaming one side alone loses the value.
     */
    protected void startQueueRunnerService(String action, SessionOperation.SessionCommand sessionCommand) {
        ServiceIntentBuilder intentBuilder = getDefaultQueueRunnerServiceIntent(action);
        intentBuilder.extra("_session_cmd", sessionCommand);
        intentBuilder.start();
    }

    protected void startQueueRunnerService(String action, String uniqueIdentifier, int menuId) {
        ServiceIntentBuilder intentBuilder = getDefaultQueueRunnerServiceIntent(action);
        intentBuilder.extra("_uniqueIdentifier", uniqueIdentifier);
        intentBuilder.extra("_menuId", menuId);
        intentBuilder.start();
    }

    /**
     * Every overload starts from this builder, so the intent always targets QueueRunnerService_
     * and carries the given action, with extras added before start().
     */
    private ServiceIntentBuilder getDefaultQueueRunnerServiceIntent(String action) {
        return QueueRunnerService_.intent(this).action(action);
    }

    /**
     * BrewActivity is skipped. A layout view with id toolbar becomes the support action bar, so
     * this must run after the content view is set, or findViewById returns null and no toolbar is
     * installed.
     */
    void initializeActionbar() {
        if(this instanceof BrewActivity) {
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sendTimerIntent(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Verify bluetooth connection is not null before using it
        if (CustomApplication.getConnection() != null && CustomApplication.getConnection().isConnected()) {
            // With no connection, or one that is not connected, no unpause is sent and the timer
            // stays paused from the last onPause.
            sendTimerIntent(false);
        }
    }

    protected void sendTimerIntent(boolean paused) {
        Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.DEVICE_STATUS_TIMER");
        intent.putExtra("DEVICE_STATUS_TIMER_PAUSED", paused);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void bluetoothConnectionLost() {
        bluetoothConnectionLost(true);
    }

    /**
     * Opens the discovery screen with reconnect passed as both _autoConnect and _reConnect;
     * FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above an existing discovery screen. The
     * no-argument form passes true.
     */
    protected void bluetoothConnectionLost(boolean reconnect) {
        DiscoveryActivity_.intent(this)
                ._autoConnect(reconnect)
                ._reConnect(reconnect)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();

        if (this instanceof FragmentActivity) {
            overridePendingTransition(R.anim.fade_in, R.anim.out_right);
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
        }
    }

    /**
     * The string resource is formatted with varargs, logged under the tag "Toast", then shown
     * briefly.
     */
    protected void showToast(int stringId, Object... varargs) {
        final String text = getString(stringId, varargs);
        Logger.debug("Toast", text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected Activity getActivity() {
        return this;
    }
}
