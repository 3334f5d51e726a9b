/*
 * Hosts a two-tab pager (menu and info) and turns device responses, which arrive as local
 * broadcasts, into fragment updates and the ordering flow. A subclass must assign tabLayout and
 * viewPager and then call init. startOrder stores the order. On Bluetooth LE it first queues a
 * session start, and the session response then sends the stored order; on other Bluetooth types
 * the order is sent at once. An accepted order response opens the brew screen with the drink name,
 * image and custom name that fragments set beforehand. The receiver is registered in onStart and
 * removed in onStop, so responses are handled only while the activity is started.
 */
package com.ixnotix.topbrewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.constants.BrewingStatus;
import com.ixnotix.topbrewer.constants.IntentAction;
import com.ixnotix.topbrewer.constants.ResponseStatus;
import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.fragments.FragmentActivityListener;
import com.ixnotix.topbrewer.fragments.FragmentPagerAdapter;
import com.ixnotix.topbrewer.fragments.InfoFragment;
import com.ixnotix.topbrewer.fragments.MenuFragment;
import com.ixnotix.topbrewer.operations.SessionOperation;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.CleanDeviceResponse;
import com.ixnotix.topbrewer.responses.DeviceResponseFactory;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.responses.MobilePaymentDeviceResponse;
import com.ixnotix.topbrewer.responses.OrderDeviceResponse;
import com.ixnotix.topbrewer.responses.SessionResponse;
import com.ixnotix.topbrewer.responses.TemperaturesDeviceResponse;
import com.ixnotix.topbrewer.services.DisconnectionService;
import com.ixnotix.topbrewer.ui.ViewPager;
import com.ixnotix.topbrewer.utils.Logger;
import com.ixnotix.topbrewer.utils.ShareHelper;

public class FragmentActivity extends BaseActivity implements FragmentActivityListener {

    /**
     * Created in onCreate; both listeners in init use a tab's position directly as the adapter
     * index.
     */
    private FragmentPagerAdapter _adapter;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    /**
     * Set to false by goBack before disconnecting, so a later disconnect broadcast passes false;
     * onResume sets it back to true each time.
     */
    private boolean _shouldAutoConnect = true;
    /**
     * Overwritten from each machine status report in setMachineStatus and exposed through
     * canOrderDrink.
     */
    public boolean _canOrderDrink = true;
    /**
     * The fragment last chosen by the tab listener. Status, brew and temperature updates reach
     * only this fragment, and they are dropped when it is neither a MenuFragment nor an
     * InfoFragment, including while it is still null.
     */
    private Fragment _currentFragment;
    private Context _context;
    /**
     * Kept from startOrder until the device answers; the LE session response resends it, and order
     * responses read its id for the brew screen.
     */
    protected Order _lastOrder;
    /**
     * Display values that fragment callbacks set before an order, passed as extras to the brew
     * activity.
     */
    public String _orderDrinkName, _orderDrinkImageName, _orderDrinkCustomName;
    protected DisconnectionService _disconnectionService;

    protected DatabaseConnection _db;
    /**
     * Taken from the most recent menu response and attached to the settings and customize intents;
     * it stays null until a menu response arrives.
     */
    protected String _uniqueIdentifier;

    /**
     * Positive, so startOwnActivity launches the customize screen for a result.
     */
    private final int REQUEST_CODE_CUSTOMIZE_DRINK = 100;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one, not the one
        // that created the activity.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        _adapter = new FragmentPagerAdapter(getSupportFragmentManager());
    }

    //call this from the child create:
    public void init(){
        // Without an action bar nothing is set up. Otherwise tabLayout and viewPager must already
        // be assigned, because they are dereferenced without checks.
        if(getSupportActionBar() == null) return;

        // Keeps the tab strip in step with swipes; selecting the tab also runs tabListener, which
        // updates _currentFragment.
        ViewPager.OnPageChangeListener changeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.getTabAt(position).select();
            }
        };

        viewPager.setOnPageChangeListener(changeListener);
        viewPager.setAdapter(_adapter);
        viewPager.setChildId(R.id.menuList);

        TabLayout.Tab menuTab = tabLayout.newTab()
                .setCustomView(R.layout.view_tabs_custom)
                .setText(getString(R.string.ab_tab_menu))
                .setIcon(R.drawable.ab_drinks_selector);

        TabLayout.Tab infoTab = tabLayout.newTab()
                .setCustomView(R.layout.view_tabs_custom)
                .setText(getString(R.string.ab_tab_info))
                .setIcon(R.drawable.ab_information_selector);

        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                _currentFragment = _adapter.getItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // The listener is added before the tabs. TabLayout selects the first tab added to an empty
        // layout, so _currentFragment is already set by the time the tabs are showing.
        tabLayout.addOnTabSelectedListener(tabListener);

        tabLayout.addTab(menuTab);
        tabLayout.addTab(infoTab);

        // Makes the menu page, position 0, the starting page.
        menuTab.select();
    }

    @Override
    public void onStart() {
        super.onStart();


        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Paired with the unregister in onStop; registering on every start keeps each registration
        // matched by one removal.
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the false set by goBack, so a disconnect after returning to this screen is
        // reported with auto-connect on again.
        _shouldAutoConnect = true;
        _disconnectionService.resume();

        // A missing connection, or one that is not connected when the activity resumes, goes to
        // the same base handler used for a lost connection.
        if (CustomApplication.getConnection() == null || !CustomApplication.getConnection().isConnected()) {
            bluetoothConnectionLost();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, for example when the brew screen is on top, responses are not handled
        // here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    private void disconnectBluetooth() {
        // Does nothing unless a connected connection exists; the queue runner service is stopped
        // first, then the link is closed.
        if (CustomApplication.getConnection() != null && CustomApplication.getConnection().isConnected()) {
            stopService(new Intent(this, QueueRunnerService_.class));
            CustomApplication.getConnection().disconnect();
        }
    }

    private void goBack() {
        // Disconnect bluetooth without auto-connecting again on this disconnection
        _shouldAutoConnect = false;
        Logger.debug("Backpressed");

        // Back does not finish the activity here; it only disconnects. If that disconnect is
        // broadcast, the receiver passes false.
        disconnectBluetooth();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the framework's default finish does not happen.
        goBack();
    }

    private void startBrewActivity(Intent startIntent) {
         startOwnActivity(startIntent, IntentAction.BREW_ACTIVITY_REQUEST_CODE);
    }

    // Callbacks from FragmentActivityListener
    public void startLogActivity() {
         // -1 makes startOwnActivity use a plain startActivity.
         startOwnActivity(LogActivity_.intent(this).get(), -1);
    }

    public void startSettingsActivity() {
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        intentSettings.putExtra("_uniqueIdentifier",_uniqueIdentifier);
        startOwnActivity(intentSettings, -1);
    }

    public void startCustomizeActivity(Intent startIntent) {
        startIntent.putExtra("_uniqueIdentifier",_uniqueIdentifier);
        startOwnActivity(startIntent, REQUEST_CODE_CUSTOMIZE_DRINK);
    }

    public void setDrinkName(String drinkName) {
        _orderDrinkName = drinkName;
    }

    public void setDrinkImageName(String drinkImageName) {
        _orderDrinkImageName = drinkImageName;
    }

    public void setCustomDrinkName(String drinkCustomName) {
        _orderDrinkCustomName = drinkCustomName;
    }

    public boolean canOrderDrink() {
        return _canOrderDrink;
    }

    public boolean isDrinkAvailable(com.ixnotix.topbrewer.entities.MenuItem menuItem) {
        return true;
    }

    public void changeActionBarTab(int tabIndex) {
        tabLayout.getTabAt(tabIndex).select();
    }

    /**
     * Example: on LE a SESSION_START goes out first, and the SessionResponse branch then calls
     * startBrewOrder with the stored order; on other types the order is queued immediately.
     */
    public void startOrder(Order order) {
        _lastOrder = order;

        if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
            startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION", SessionOperation.SessionCommand.SESSION_START);
        }
        else {
            startBrewOrder(order);
        }
    }

    public void requestHelp(){
        ShareHelper.requestCustomerHelpEmailIntent(this);
    }

    private void startBrewOrder(Order order) {
        startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER", order);
    }

    /**
     * Only LE uses sessions; for other Bluetooth types this does nothing.
     */
    private void sendSessionStop() {
        if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
            startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION", SessionOperation.SessionCommand.SESSION_STOP);
        }
    }

    protected void onBrewResult(int resultCode, Intent data) {
    }

    /**
     * Posted to the UI thread, so callers on other threads can use it. A requestCode above 0 (100,
     * or the brew code) uses startActivityForResult; -1 uses startActivity. The slide-in
     * transition applies in both cases.
     */
    public void startOwnActivity(final Intent intent, final int requestCode) {
        final FragmentActivity ctx = this;

        runOnUiThread(new Runnable() {
            public void run() {
                if (requestCode > 0) {
                    ctx.startActivityForResult(intent, requestCode);
                }
                else {
                    ctx.startActivity(intent);
                }

                ctx.overridePendingTransition(R.anim.in_from_bottom, R.anim.fade_out);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is treated as back, and super is still called afterwards.
        switch(item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Eight actions are registered; the receiver tells them apart by response type, not by
        // action string, except for the disconnect action.
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_TEMPERATURES");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_MOBILE_PAYMENT_SYSTEMS");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS");


        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);
    }

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if(action == null) return;

            if (action.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")) {
                // Passes the current auto-connect flag, which is false after goBack.
                bluetoothConnectionLost(_shouldAutoConnect);
            }
            else {
                // The factory builds a typed response from the intent. Types that match none of
                // the branches below are ignored.
                IDeviceResponse response = DeviceResponseFactory.newInstance(intent);

                if (response instanceof BrewStatusDeviceResponse) {
                    BrewStatusDeviceResponse brewStatus = (BrewStatusDeviceResponse) response;
                    // Machine status is applied before brew status, so for an InfoFragment a
                    // non-idle brew overrides the message that availability just set.
                    setMachineStatus(brewStatus.getMenuStatus());
                    setBrewStatus(brewStatus.getBrewStatus().getBrewStatus());
                }
                else if (response instanceof MenuDeviceResponse) {
                    MenuDeviceResponse menuResponse = (MenuDeviceResponse) response;
                    // Stored so that later settings and customize intents carry it.
                    _uniqueIdentifier = menuResponse.getMenu().getUniqueIdentifier();
                }
                else if (response instanceof OrderDeviceResponse) {
                    OrderDeviceResponse orderResponse = (OrderDeviceResponse) response;

                    // LE responses carry a boolean status, while the other Bluetooth types carry
                    // header status codes.
                    if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
                        if (orderResponse.isStatus()) {
                            // Guards against an order response when no order was started from this
                            // activity; the toast is shown and nothing else happens.
                            if (_lastOrder == null) {
                                showToast(R.string.toast_failed_internal_error_arg, "_lastOrder was null");
                                return;
                            }

                            Intent startIntent = BrewActivity_
                                    .intent(_context)
                                    ._orderId(_lastOrder.getId())
                                    ._imageName(_orderDrinkImageName)
                                    ._drinkName(_orderDrinkName)
                                    ._customName(_orderDrinkCustomName)
                                    .get();

                            startBrewActivity(startIntent);
                        }
                        else {
                            showToast(R.string.response_status_503);
                        }
                    }
                    else {
                        int status = orderResponse.getHeaders().getStatus();
                        // Completed, current and queued all count as accepted. Unauthorized and
                        // unavailable show the 503 message, and any other code is ignored without
                        // feedback.
                        switch (status) {
                            case ResponseStatus.RESPONSE_COMPLETED:
                            case ResponseStatus.RESPONSE_CURRENT:
                            case ResponseStatus.RESPONSE_QUEUED:
                                // Marks the machine unavailable (false, 0) in the visible fragment
                                // before the brew screen opens.
                                setMachineStatusBrewing();

                                if (_lastOrder == null) {
                                    showToast(R.string.toast_failed_internal_error_arg, "_lastOrder was null");
                                    return;
                                }

                                Intent startIntent = BrewActivity_
                                        .intent(_context)
                                        ._orderId(_lastOrder.getId())
                                        ._drinkName(_orderDrinkName)
                                        ._imageName(_orderDrinkImageName)
                                        ._customName(_orderDrinkCustomName)
                                        .get();

                                startBrewActivity(startIntent);
                                break;

                            case ResponseStatus.RESPONSE_UNAUTHORIZED:
                            case ResponseStatus.RESPONSE_SERVICE_UNAVAILABLE:
                                showToast(R.string.response_status_503);
                                break;
                        }
                    }
                }
                else if (response instanceof CleanDeviceResponse) {

                    CleanDeviceResponse cleanResponse = (CleanDeviceResponse) response;

                    if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
                        //for LE there is no status at this point, so it always returns success:
                        showToast(R.string.toast_clean_brewer);
                    }
                    else {
                        int status = cleanResponse.getHeaders().getStatus();
                        switch (status) {
                            case ResponseStatus.RESPONSE_COMPLETED:
                            case ResponseStatus.RESPONSE_QUEUED:
                            case ResponseStatus.RESPONSE_CURRENT:
                                showToast(R.string.toast_clean_brewer);
                                break;
                            case ResponseStatus.RESPONSE_UNAUTHORIZED:
                            case ResponseStatus.RESPONSE_SERVICE_UNAVAILABLE:
                                showToast(R.string.toast_clean_brewer_failed);
                                break;
                        }
                    }
                }
                else if (response instanceof MobilePaymentDeviceResponse) {
                    // Mobile payment responses are not handled here
                }
                else if (response instanceof TemperaturesDeviceResponse) {
                    TemperaturesDeviceResponse temperaturesResponse = (TemperaturesDeviceResponse) response;

                    // Temperatures are shown only when the menu page is current; otherwise they
                    // are dropped.
                    if (_currentFragment instanceof MenuFragment) {
                        ((MenuFragment) _currentFragment).setTemperatures(temperaturesResponse);
                    }
                }
                else if (response instanceof SessionResponse) {
                    SessionResponse sessionResponse = (SessionResponse) response;

                    // With a session the order is sent; without one the machine is reported unavailable
                    if (sessionResponse.hasSession()) {
                        // With a session but no stored order, nothing is sent.
                        if (_lastOrder != null) {
                            startBrewOrder(_lastOrder);
                        }
                    }
                    else {
                        showToast(R.string.response_status_503);
                    }
                }
            }
        }
    };

    private void setMachineStatus(MenuStatus menuStatus) {
        boolean isMachineAvailable = menuStatus.isMachineAvailable();
        // Updated whichever fragment is current, so ordering is gated even while the info page is
        // shown.
        _canOrderDrink = isMachineAvailable;

        if (_currentFragment instanceof InfoFragment) {
            ((InfoFragment) _currentFragment).setStatusMessage(isMachineAvailable, menuStatus.getErrorId());
        }
        else if (_currentFragment instanceof MenuFragment) {
            ((MenuFragment) _currentFragment).setStatusMessage(isMachineAvailable, menuStatus.getErrorId());
        }
    }

    private void setMachineStatusBrewing() {
        if (_currentFragment instanceof InfoFragment) {
            ((InfoFragment)_currentFragment).setStatusMessage(false, 0);
        }
        else if (_currentFragment instanceof MenuFragment)
        {
            ((MenuFragment)_currentFragment).setStatusMessage(false, 0);
        }
    }

    /**
     * The InfoFragment is marked busy only for non-idle statuses, and an idle status leaves its
     * message unchanged. The MenuFragment receives every raw status.
     */
    private void setBrewStatus(int rawBrewStatus) {
        if (_currentFragment instanceof InfoFragment) {
            if (rawBrewStatus != BrewingStatus.BREW_STATUS_IDLE)
            {
                ((InfoFragment)_currentFragment).setStatusMessage(false, 0);
            }
        }
        else {
            if (_currentFragment instanceof MenuFragment)
            {
                ((MenuFragment)_currentFragment).setBrewStatus(rawBrewStatus);
            }
        }
    }

    /**
     * With RESULT_OK, the returned data intent itself is used to launch the brew activity.
     */
    protected void onActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startBrewActivity(data);
        }
    }
}
