/*
 * Settings screen that hosts the Settings fragment and leaves for device discovery once the
 * connection is gone. onCreate inflates the layout, sets up the toolbar and places the fragment,
 * passing on the caller's _uniqueIdentifier extra. From onStart to onStop a local receiver listens
 * for the device-disconnected broadcast, and onResume also checks the shared connection directly.
 * Up, back and both jumps to discovery end with the same fade-in/slide-out transition.
 */
package com.ixnotix.topbrewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.fragments.Settings;

public class SettingsActivity extends AppCompatActivity {

    public static final String SETTINGS_CUSTOMIZATION_KEY = "settings_customization_enabled_key";
    public static final String SETTINGS_FAVORITES_KEY = "settings_favorites_enabled_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // retrieve the unique identifier passed by the caller
        String bUID = getIntent().getStringExtra("_uniqueIdentifier");

        initializeActionbar();

        // This runs on every onCreate, including after rotation, so a new fragment replaces
        // whichever one the fragment manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, Settings.newInstance(bUID)).commit();
    }

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED".equals(intent.getAction())) {
                // With CLEAR_TOP, if discovery is already in the back stack, the activities above
                // it, this one included, are removed instead of a second discovery screen being
                // stacked.
                DiscoveryActivity_.intent(SettingsActivity.this)._autoConnect(true).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
            }
        }
    };

    //Onstart, onstop and onresume implemented for disconnection + autoconnection
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED");
        // Paired with the unregister in onStop, so broadcasts are only handled while the screen is
        // started and the receiver never outlives it.
        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);
    }

    @Override
    public void onResume() {
        // This check catches a connection that dropped while the screen was stopped, when the
        // receiver was unregistered and could not get the broadcast.
        super.onResume();

        // go back to discovery when there is no active connection
        if (CustomApplication.getConnection() == null || !CustomApplication.getConnection().isConnected()) {
            DiscoveryActivity_.intent(this)._autoConnect(true).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    private void initializeActionbar() {

        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Without a toolbar in the layout, the action bar is whatever the theme supplies, and it
        // may be null, which the check below handles.
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
        }

        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After goBack the call still falls through to the superclass, so this handler does
            // not itself report the item as consumed.
            goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Up and back share this exit so both leave with the same animation; overridePendingTransition
     * is called after finish so it applies to this exit.
     */
    private void goBack() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
    }
}
