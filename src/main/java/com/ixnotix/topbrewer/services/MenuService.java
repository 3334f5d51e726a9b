/*
 * Caches the menu read from the connected device, places the stored favorites ahead of the device
 * items, and publishes the list to per-activity callbacks through a CallbackHandler. update and
 * notifyFavoritesChanged rebuild the list, and updateAvailability stores the latest availability
 * codes. Every publish goes through getMenuItems, which returns a filtered copy. The handler
 * follows activity start, stop and destroy through the lifecycle watcher, so a stopped activity
 * gets the latest list when it starts again. A BLUETOOTH_DEVICE_CONNECTED local broadcast clears
 * the cache and publishes an empty list.
 */
package com.ixnotix.topbrewer.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.DrinkAvailabilityDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.services.observer.Callback;
import com.ixnotix.topbrewer.services.observer.CallbackHandler;
import com.ixnotix.topbrewer.services.observer.LifeCycleObserver;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuService {

    protected Context _context;

    protected DatabaseConnection _db;

    // caching data
    private List<Object> _menuItems;
    /**
     * Identifier of the device menu, passed to the favorites lookup; null until update runs or
     * after clear.
     */
    private String _uniqueIdentifier;
    private List<Object> _deviceMenuItems;
    /**
     * One code per MenuItem entry, matched by list position; null means no filtering.
     */
    private List<Byte> _deviceMenuItemsAvailabilityCodes;

    // callbacks
    private CallbackHandler<List<Object>> _callbackHandler;

    protected void init() {
        initHandlerForCallbacks();
        registerListenerForReset();
    }

    private void initHandlerForCallbacks() {
        _callbackHandler = new CallbackHandler<>();
        LifeCycleObserver.getInstance().addWatcher(
                new LifeCycleObserver.WatcherAdapter() {
                    @Override
                    public void start(Activity activity) {
                        _callbackHandler.start(activity);
                    }

                    @Override
                    public void stop(Activity activity) {
                        _callbackHandler.stop(activity);
                    }

                    @Override
                    public void destroy(Activity activity) {
                        _callbackHandler.destroy(activity);
                    }
                });
    }

    /**
     * create replaces any earlier callback of the same activity and enables it only if the
     * activity is already started. With updateImmediately, the current list is delivered now, or
     * held until the activity starts.
     */
    public void registerMenuCallback(Activity activity, Callback<List<Object>> callback, boolean updateImmediately) {
        _callbackHandler.create(activity, LifeCycleObserver.getInstance().isStarted(activity), callback);

        if (updateImmediately) {
            _callbackHandler.updateSingleInstance(activity, getMenuItems());
        }
    }


    private void registerListenerForReset() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(_context);
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                clear();
            }
        };

        lbm.registerReceiver(receiver, filter);
    }

    public void clear() {
        _menuItems = null;
        _uniqueIdentifier = null;
        _deviceMenuItems = null;
        _deviceMenuItemsAvailabilityCodes = null;

        // With _menuItems null, getMenuItems returns an empty list, so each callback is told the
        // menu is empty.
        _callbackHandler.update(getMenuItems());
    }


    public void update(MenuDeviceResponse response) {

        // unique identifier
        _uniqueIdentifier = response.getMenu().getUniqueIdentifier();

        // device menu items
        _deviceMenuItems = response.getMenu().getMenuItemsAsObjects();

        // internal menu items
        List<Object> menuItems = _db.getFavorites(_deviceMenuItems, _uniqueIdentifier); //first goes internal favorites
        // The favorites list from the database is extended in place, so favorites come before the
        // device items.
        menuItems.addAll(_deviceMenuItems);

        internalUpdate(menuItems);
    }

    public void updateAvailability(DrinkAvailabilityDeviceResponse response) {

        // Kept to tell whether the new codes differ from the last ones.
        List<Byte> previousMenuItemsAvailabilityCodes = _deviceMenuItemsAvailabilityCodes;

        // device menu items availability codes
        _deviceMenuItemsAvailabilityCodes = response.getMenuItemsAvailability();

        List<Object> menuItems = getMenuItems();

        // The list tested here is already filtered with the new codes. A publish happens only if
        // it still has items and the codes are new or differ from the previous ones.
        if (!menuItems.isEmpty()) {
            if (previousMenuItemsAvailabilityCodes == null || !_deviceMenuItemsAvailabilityCodes.equals(previousMenuItemsAvailabilityCodes))
                internalUpdate(_menuItems);
        }
    }

    /**
     * Relies on update having stored the device items and identifier; favorites are queried again
     * and the cached device items are appended, leaving _deviceMenuItems unchanged.
     */
    public void notifyFavoritesChanged() {

        List<Object> menuItems = _db.getFavorites(_deviceMenuItems, _uniqueIdentifier);
        menuItems.addAll(_deviceMenuItems); //do not mix up with internal var

        internalUpdate(menuItems);
    }

    private void internalUpdate(List<Object> menuItems) {
        // A fresh copy, so the argument, which may be _menuItems itself, is replaced rather than
        // shared.
        _menuItems = new ArrayList<>();
        _menuItems.addAll(menuItems);

        _callbackHandler.update(getMenuItems());
    }

    /**
     * Returns a copy of the cache with unavailable drinks removed, or an empty list when nothing
     * is cached.
     */
    private List<Object> getMenuItems() {

        if (_menuItems != null) {

            List<Object> activeMenuItems = new ArrayList<>(_menuItems);

            // availability
            if (_deviceMenuItemsAvailabilityCodes != null) {

                int drinkNumber = 0;
                // check if there are more drinks in availability packet
                int maxDrinkNumber = _deviceMenuItemsAvailabilityCodes.size();
                // Only MenuItem entries consume a code; other entries are neither counted nor
                // removed, and MenuItems past the end of the codes stay. Example: entries [X, A,
                // B, C] with X not a MenuItem and codes [0, 5]: A gets 0 and stays, B gets 5 and
                // is removed, C has no code and stays, giving [X, A, C].
                for (int i = 0; i < activeMenuItems.size(); i++) {
                    Object item = activeMenuItems.get(i);
                    if (item instanceof MenuItem) { //now check all the drinks excluding the Favorites
                        if (drinkNumber < maxDrinkNumber) {
                            int drinkId = ((MenuItem) item).getId();
                            byte availabilityCode = _deviceMenuItemsAvailabilityCodes.get(drinkNumber);
                            if (availabilityCode == 5) {
                                activeMenuItems.remove(i);
                                --i; // stay on the same index after removal
                                Logger.debug("Removed drink ID " + drinkId + " with availability code 0x" + Conv.bytesToHexString(new byte[]{availabilityCode}));
                            }
                        }
                        ++drinkNumber;
                    }
                }
            }

            return activeMenuItems;

        } else {
            return Collections.emptyList();
        }
    }


}
