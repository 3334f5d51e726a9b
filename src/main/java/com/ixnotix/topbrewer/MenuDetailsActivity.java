/*
 * Shows one drink's details for a connected brewer and lets the user adjust ingredients, cup size
 * and cup count, save the setup as a named favorite, or start a brew order. Details come either
 * from the local database when a favorite id is given, or from a device request that a RetryTimer
 * repeats while no response has been stored. When the broadcast receiver stores a
 * MenuDetailsDeviceResponse, setContent builds the customization rows. Starting a brew builds an
 * Order from those rows; on Bluetooth Low Energy a session is opened first and the order is sent
 * once the session response arrives, otherwise it is sent at once. An accepted order ends the
 * activity with a BrewActivity intent as its result.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.constants.ResponseStatus;
import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.RetryTimer;
import com.ixnotix.topbrewer.operations.SessionOperation;
import com.ixnotix.topbrewer.preferences.PreferenceHelper;
import com.ixnotix.topbrewer.responses.DeviceResponseFactory;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.OrderDeviceResponse;
import com.ixnotix.topbrewer.responses.SessionResponse;
import com.ixnotix.topbrewer.services.DisconnectionService;
import com.ixnotix.topbrewer.services.MenuService_;
import com.ixnotix.topbrewer.ui.CustomChangeNameDialogFragment;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.ui.CustomizeItem;
import com.ixnotix.topbrewer.ui.CustomizeItem_;
import com.ixnotix.topbrewer.ui.OnCustomizeItemChangedListener;
import com.ixnotix.topbrewer.ui.OnNameChangeListener;
import com.ixnotix.topbrewer.utils.ResourceUtils;
import com.ixnotix.topbrewer.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.menu_details)
public class MenuDetailsActivity extends BaseActivity implements OnCustomizeItemChangedListener {

    /**
     * Null until details arrive from the device or the database; setContent, onChanged,
     * createDialog and the favorite buttons all dereference it, while tbStart and the retry
     * condition test it for null.
     */
    private MenuDetailsDeviceResponse _detailsResponse;
    @ViewById
    protected ImageView menuIcon;
    @ViewById
    protected View progress;
    @ViewById
    protected CustomTextView tbName, tbCustomName;
    @ViewById
    protected LinearLayout scrollContent;
    @ViewById
    protected LinearLayout buttonLayout;
    @ViewById
    protected CustomTextView tbDeleteFavorite, tbAddFavorite, tbUpdateFavorite;
    /**
     * Sent with the details request, used as the cache key, and copied as the id of every Order
     * built by createOrder.
     */
    @Extra
    protected int _menuId;
    /**
     * A value greater than zero makes onResume load a saved favorite from the database instead of
     * asking the device.
     */
    @Extra
    protected int _favoriteId;
    @Extra
    protected double _price;
    @Bean
    protected ResourceUtils _resourceUtils;
    @Bean
    protected DatabaseConnection _db;
    @Bean
    protected DisconnectionService _disconnectionService;
    @Bean
    protected PreferenceHelper _preferenceHelper;
    @SystemService
    protected LayoutInflater _inflater;
    @SystemService
    protected InputMethodManager _inputManager;
    /**
     * Sent with the details request and used as the key when caching details and inserting
     * favorites; when it is null, setContent offers no favorite button.
     */
    @Extra
    protected String _uniqueIdentifier;

    /**
     * updateButtons hides all three favorite buttons and then shows only the one matching the
     * given state, so exactly one state is visible at a time.
     */
    private final int BUTTON_STATE_ADD_FAVORITE = 1;
    private final int BUTTON_STATE_DELETE_FAVORITE = 2;
    private final int BUTTON_STATE_UPDATE_FAVORITE = 3;
    /**
     * Filled by setContent in display order (ingredient rows, then cup size, then cup count when
     * allowed); createOrder, onChanged and tbAddFavorite read the current values from it.
     */
    private List<CustomizeItem> _customizeItems = new ArrayList<CustomizeItem>();
    private boolean _ignoreMobilePayResult = false;
    /**
     * Lets only the first resume choose the data source; later resumes merely restart the retry
     * while details are still missing.
     */
    private boolean firstTime = true;
    /**
     * Stored by tbStart and read later by the asynchronous session and order responses, which send
     * it (Low Energy) or take its id for the brew screen.
     */
    protected Order _lastOrder;
    /**
     * Captured in setContent so startBrewActivity can pass them on; the custom name may be null.
     */
    private String _orderDrinkName, _orderDrinkImageName, _orderDrinkCustomName;
    private RetryTimer getMenuDetailsRetry = new RetryTimer();

    /**
     * Runs once the views are bound; the timer gets a Handler on the current thread, the request
     * to repeat, and a condition that keeps it going only while _detailsResponse is null.
     */
    @AfterViews
    public void init() {
        // Re-request the menu details until a response has arrived
        getMenuDetailsRetry.init(new Handler(), () -> {
            startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS", _uniqueIdentifier, _menuId);
        }, () -> _detailsResponse == null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Paired with the unregister call in onStop, so responses are received only while the
        // activity is started.
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        _disconnectionService.resume();
        // Without a live connection nothing is requested; loading is skipped and the base class
        // handles the lost connection.
        if (CustomApplication.getConnection() == null || !CustomApplication.getConnection().isConnected()) {
            bluetoothConnectionLost();
            return;
        }

        if (firstTime) {
            // A favorite is read from the local database, so no device request or retry is needed.
            // It is loaded once, so a later resume keeps the user's unsaved edits.
            if (_favoriteId > 0) {
                _detailsResponse = _db.getFavorite(_favoriteId);
                setContent();
                firstTime = false;
            } else {
                startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS", _uniqueIdentifier, _menuId);
                // The first request goes out immediately; the timer, started with 2000 ms, resends
                // it if no details have arrived.
                getMenuDetailsRetry.start(2000L);
                firstTime = false;
            }
        } else if (_detailsResponse == null) {
            // Resumed before the details arrived: the retry stopped in onPause starts again.
            getMenuDetailsRetry.start(2000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops re-requests while the screen is not in the foreground; onResume restarts them if
        // details are still null.
        getMenuDetailsRetry.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The disconnect action is handled before DeviceResponseFactory is asked to parse the
            // intent.
            if (intent.getAction().equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")) {
                bluetoothConnectionLost(true);
            } else {
                IDeviceResponse response = DeviceResponseFactory.newInstance(intent);
                if (response instanceof MenuDetailsDeviceResponse) {
                    MenuDetailsDeviceResponse detailsResponse = (MenuDetailsDeviceResponse) response;
                    // Caches the received details in the database under the identifier and menu id
                    // before they are shown.
                    _db.insertMenuDetailsBase64(_uniqueIdentifier, _menuId, detailsResponse);
                    _detailsResponse = detailsResponse;

                    // Stopping here ends further requests once details exist; any later details
                    // response still goes through setContent and rebuilds the rows from the new
                    // data.
                    getMenuDetailsRetry.stop();
                    setContent();
                } else if (response instanceof OrderDeviceResponse) {
                    OrderDeviceResponse orderResponse = (OrderDeviceResponse) response;
                    // On Low Energy the response only reports success, so the order id comes from
                    // _lastOrder; on Classic the response carries the order and its header status
                    // chooses the branch.
                    if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
                        if (orderResponse.isStatus()) {
                            if (_lastOrder == null) {
                                showToast(R.string.toast_failed_internal_error_arg, "_lastOrder was null");
                            } else {
                                startBrewActivity(_lastOrder.getId());
                            }
                        } else {
                            showToast(R.string.response_status_503);
                        }
                    } else {
                        int statusCode = orderResponse.getHeaders().getStatus();
                        // Current, completed and queued all count as accepted and open the brew
                        // screen; unauthorized and unavailable show the 503 message; any other
                        // status is ignored.
                        switch (statusCode) {
                            case ResponseStatus.RESPONSE_CURRENT:
                            case ResponseStatus.RESPONSE_COMPLETED:
                            case ResponseStatus.RESPONSE_QUEUED:
                                startBrewActivity(orderResponse.getOrder().getId());
                                break;
                            case ResponseStatus.RESPONSE_UNAUTHORIZED:
                            case ResponseStatus.RESPONSE_SERVICE_UNAVAILABLE:
                                showToast(R.string.response_status_503);
                                break;
                        }
                    }
                } else if (response instanceof SessionResponse) {
                    SessionResponse sessionResponse = (SessionResponse) response;
                    // Example on Low Energy: tbStart sends SESSION_START, this response reports a
                    // session, startBrewOrder sends _lastOrder, and a successful
                    // OrderDeviceResponse then opens the brew screen with _lastOrder's id.
                    if (sessionResponse.hasSession()) {
                        if (_lastOrder != null) {
                            startBrewOrder(_lastOrder);
                        }
                    } else {
                        showToast(R.string.response_status_503);
                    }
                }
            }
        }
    };

    private void setContent() {
        // With favorites disabled or no identifier, updateButtons is never called and the button
        // layout's weight sum is set to 1.
        if (!_preferenceHelper.isFavoritesEnabled(this) || _uniqueIdentifier == null) {
            buttonLayout.setWeightSum(1f);
        } else {
            // Details loaded as a favorite report isFavorite, so they show the delete button and
            // their custom name.
            if (_detailsResponse.isFavorite()) {
                updateButtons(BUTTON_STATE_DELETE_FAVORITE);
                updateName();
            } else {
                updateButtons(BUTTON_STATE_ADD_FAVORITE);
            }
        }

        progress.setVisibility(View.GONE);

        tbName.setText(_detailsResponse.getMenuItem().getName());

        _orderDrinkName = _detailsResponse.getMenuItem().getName();
        _orderDrinkImageName = _detailsResponse.getMenuItem().getIconName();
        _orderDrinkCustomName = _detailsResponse.getCustomName();

        // ResourceUtils turns the icon name from the response into a drawable resource id.
        int imageResourceId = _resourceUtils.getDrawableResourceId(_detailsResponse.getMenuItem().getIconName());
        menuIcon.setImageResource(imageResourceId);

        // Clears earlier rows so that a repeated call does not duplicate them.
        scrollContent.removeAllViews();
        if (_detailsResponse.getMenuItem().getIngredients() != null) {
            CustomizeItem item;

            _customizeItems.clear();
            for (Ingredient ingredient : _detailsResponse.getMenuItem().getIngredients()) {
                // CustomizeItem_ is the generated view class; ingredient rows also get a fragment
                // manager, which the size and cup rows do not.
                item = CustomizeItem_.build(this);
                item.setFragmentManager(this.getFragmentManager());
                item.setOnCustomizeItemChangedListener(this);
                item.setIngredient(ingredient);
                item.bind();

                _customizeItems.add(item);
                scrollContent.addView(item);
            }
        }

        // The cup-size row is always added after the ingredients, with its range given as minimum,
        // nominal and maximum from the menu item.
        CustomizeItem item = CustomizeItem_.build(this);
        item.setOnCustomizeItemChangedListener(this);
        item.setId(_detailsResponse.getMenuItem().getId());
        item.setHardcodedType(CustomizeItem.HARDCODED_TYPE_SIZE);
        item.setUnitType(CustomizeItem.UNIT_TYPE_INTEGER);
        item.setName(getString(R.string.menu_details_unit_cup_size_name));
        item.setUnit(getString(R.string.menu_details_unit_cup_size));
        item.setValues(_detailsResponse.getMenuItem().getMinimum(), _detailsResponse.getMenuItem().getNominal(), _detailsResponse.getMenuItem().getMaximum());
        item.setIcon("ic_customize_7");
        item.bind();
        _customizeItems.add(item);
        scrollContent.addView(item);

        // The cup-count row appears only for drinks that allow several cups, ranging from 1 to
        // getMaxCups with getNumberOfCups as the middle value.
        if (_detailsResponse.getMenuItem().canMakeMultipleCups()) {
            item = CustomizeItem_.build(this);
            item.setOnCustomizeItemChangedListener(this);
            item.setId(_detailsResponse.getMenuItem().getId());
            item.setHardcodedType(CustomizeItem.HARDCODED_TYPE_NUMBER_CUPS);
            item.setUnitType(CustomizeItem.UNIT_TYPE_INTEGER);
            item.setName(getString(R.string.menu_details_unit_cup_name));
            item.setUnit(getString(R.string.menu_details_unit_cup));
            item.setUnitPlural(getString(R.string.menu_details_unit_cup_plural));
            item.setValues(1, _detailsResponse.getMenuItem().getNumberOfCups(), _detailsResponse.getMenuItem().getMaxCups());
            item.setIcon("ic_customize_8");
            item.bind();
            _customizeItems.add(item);
            scrollContent.addView(item);
        }
    }

    private void updateName() {
        // Shown only when a custom name exists; otherwise the view keeps its layout visibility.
        if (_detailsResponse.getCustomName() != null) {
            tbCustomName.setText(_detailsResponse.getCustomName());
            tbCustomName.setVisibility(View.VISIBLE);
        }
    }

    private void notifyFavoritUpdate() {
        // Notify observers about altering the database.
        MenuService_.getInstance_(getApplicationContext()).notifyFavoritesChanged();
    }

    /**
     * The order starts with the menu id, name and price, then each row writes its own value into
     * it, so the order reflects exactly the rows present.
     */
    private Order createOrder() {
        Order order = new Order();
        order.setId(_menuId);
        order.setName(_detailsResponse.getMenuItem().getName());
        order.setPrice(_price);

        for (CustomizeItem item : _customizeItems) {
            item.setOrderValue(order);
        }

        return order;
    }

    @Override
    public void onChanged() {
        // Edits affect the buttons only for a saved favorite; a drink that is not a favorite keeps
        // the add button.
        if (!_detailsResponse.isFavorite()) {
            return;
        }

        boolean valueChanged = false;
        // One changed row is enough to offer the update button; if no row reports a change, the
        // delete button returns.
        for (CustomizeItem item : _customizeItems) {
            if (item.isValueChanged()) {
                valueChanged = true;
                break;
            }
        }

        if (valueChanged) {
            updateButtons(BUTTON_STATE_UPDATE_FAVORITE);
        } else {
            updateButtons(BUTTON_STATE_DELETE_FAVORITE);
        }
    }

    @Click(resName = "tbCancel")
    protected void cancel() {
        setResult(Activity.RESULT_CANCELED);
        goBack();
    }

    @Click()
    protected void tbCustomName() {
        createDialog();
    }

    @Click()
    protected void tbStart() {
        // Do not execute if the event occurs before the content is set
        if (_detailsResponse == null) {
            return;
        }

        // Store the order
        _lastOrder = createOrder();

        // Create order according to bluetooth type
        if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
            // Bluetooth Low Energy: start a session first; the order is sent once the session response arrives.
            startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION", SessionOperation.SessionCommand.SESSION_START);
        } else {
            // Bluetooth Classic: send the order directly.
            startBrewOrder(_lastOrder);
        }
    }

    private void startBrewOrder(Order order) {
        // The order goes to the queue runner under the order action; its answer comes back to the
        // receiver as an OrderDeviceResponse.
        startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER", order);
    }

    private void sendSessionStop() {
        // Stop the session (Bluetooth Low Energy only).
        if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
            startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION", SessionOperation.SessionCommand.SESSION_STOP);
        }
    }

    @Click()
    protected void tbAddFavorite() {
        // Copies each row's current selection back into the details object before the name dialog
        // saves it, so the stored favorite holds the edited values.
        for (CustomizeItem item : _customizeItems) {
            Ingredient itemIngredient = item.getIngredient();
            int variantId = item.getSelectedVariantId();
            if (itemIngredient != null) {
                for (Ingredient ingredient : _detailsResponse.getMenuItem().getIngredients()) {
                    // Ingredients are matched with equals, and the selected variant id is used as
                    // the index into that ingredient's variant list.
                    if (ingredient.equals(itemIngredient)) {
                        ingredient.setSelectedVariantId(variantId);
                        ingredient.getVariants().get(variantId).setNominal(item.getActualValueFloat());
                        break;
                    }
                }
            } else if (item.getHardcodedType() != null) {
                if (item.getHardcodedType().intValue() == CustomizeItem.HARDCODED_TYPE_NUMBER_CUPS) {
                    _detailsResponse.getMenuItem().setNumberOfCups(item.getActualValueInt());
                } else {
                    _detailsResponse.getMenuItem().setCupSize(item.getActualValueInt());
                }
            }
        }

        // Nothing is stored here; saving happens only in the dialog's name callback.
        createDialog();
    }

    @Click()
    protected void tbDeleteFavorite() {
        // If the delete succeeds, listeners are notified and the screen closes with
        // RESULT_CANCELED; if it fails, the screen stays as it is.
        if (_db.deleteFavorite(_detailsResponse)) {
            notifyFavoritUpdate();
            setResult(Activity.RESULT_CANCELED);
            goBack();
        }
    }

    @Click()
    protected void tbUpdateFavorite() {
        // Reuses the add path: values are copied back and the dialog opens again, and since the
        // details are already a favorite the callback calls updateFavorite.
        tbAddFavorite();
    }

    private void createDialog() {
        // Placeholder text offered when the details carry no custom name.
        String name = "This is a custom name";
        if (_detailsResponse.getCustomName() != null && _detailsResponse.getCustomName().length() > 0) {
            name = _detailsResponse.getCustomName();
            name = StringUtils.capitalizeFirstLetterOfEveryWord(name);
        }

        final CustomChangeNameDialogFragment dialog = CustomChangeNameDialogFragment.newInstance(name);
        dialog.setOnNameChangeListener(new OnNameChangeListener() {
            @Override
            public void onNameChanged(String name) {
                boolean saved = false;

                // A blank or whitespace-only name leaves saved false, so the failure toast is
                // shown and nothing is written.
                if (TextUtils.getTrimmedLength(name) != 0) {
                    name = name.trim();
                    _detailsResponse.setCustomName(name);
                    // An existing favorite is updated in place, a new one is inserted under the
                    // identifier; either success marks the details as a favorite.
                    saved = _detailsResponse.isFavorite() ? _db.updateFavorite(_detailsResponse) : _db.insertFavorite(_uniqueIdentifier, _detailsResponse);
                }

                if (saved) {
                    _detailsResponse.setFavorite(true);
                    notifyFavoritUpdate();
                    updateButtons(BUTTON_STATE_DELETE_FAVORITE);
                    updateName();
                } else {
                    showToast(R.string.menu_details_add_favorite_failed);
                }

                // The dialog is dismissed whether or not the save worked.
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "NameFragment");
    }

    private void updateButtons(int buttonState) {
        // All three buttons are hidden first, so an unknown state leaves none of them visible.
        tbAddFavorite.setVisibility(View.GONE);
        tbDeleteFavorite.setVisibility(View.GONE);
        tbUpdateFavorite.setVisibility(View.GONE);

        switch (buttonState) {
            case BUTTON_STATE_ADD_FAVORITE:
                tbAddFavorite.setVisibility(View.VISIBLE);
                break;
            case BUTTON_STATE_DELETE_FAVORITE:
                tbDeleteFavorite.setVisibility(View.VISIBLE);
                break;
            case BUTTON_STATE_UPDATE_FAVORITE:
                tbUpdateFavorite.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void goBack() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button.
        setResult(Activity.RESULT_CANCELED);
        goBack();
    }

    private void startBrewActivity(int orderId) {
        // The brew screen intent is returned as result data for the launching activity rather than
        // started from here.
        setResult(Activity.RESULT_OK,
                BrewActivity_.intent(this)
                        ._orderId(orderId)
                        ._imageName(_orderDrinkImageName)
                        ._drinkName(_orderDrinkName)
                        ._customName(_orderDrinkCustomName)
                        .get()
        );
        goBack();
        // Called after goBack, this replaces the fade and slide transition, so leaving toward the
        // brew screen has no animation.
        overridePendingTransition(0, 0);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // These four actions match the branches in _receiver: details, order, disconnect and
        // session responses.
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);
    }
}
