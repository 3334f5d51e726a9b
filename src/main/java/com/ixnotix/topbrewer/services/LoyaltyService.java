/*
 * Keeps the app-wide payment mode for the connected vending machine and tells registered
 * activities when it may have changed. update passes a payment device response to the inner
 * StateHolder, which switches to PURCHASE when the response has a merchant id.
 * updateOrderPaymentType then also forces PURCHASE for a non-empty domain and notifies the
 * CallbackHandler. A local broadcast on bluetooth connection calls clear, which resets the holder
 * to FREE_VENDING and notifies again. Activity lifecycle events are forwarded to the handler, and
 * the sign-in prompt depends on Play Services being available and on a flag that is reset per
 * connection.
 */
package com.ixnotix.topbrewer.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseUser;
import com.ixnotix.topbrewer.SignInActivity_;
import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.database.FirebaseManager;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderPaymentType;
import com.ixnotix.topbrewer.responses.MobilePaymentDeviceResponse;
import com.ixnotix.topbrewer.services.observer.Callback;
import com.ixnotix.topbrewer.services.observer.CallbackHandler;
import com.ixnotix.topbrewer.services.observer.LifeCycleObserver;
import com.ixnotix.topbrewer.utils.Logger;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Service to translate the {@link MobilePaymentDeviceResponse} into an {@link OrderPaymentType} that is used
 * internally. The response is passed in with {@link #update(MobilePaymentDeviceResponse)}.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LoyaltyService {

    private static final String TAG = "LoyaltyService";

    /**
     * Shared by every notify path; it must exist before the reset receiver is registered, because
     * that receiver's clear() uses it.
     */
    private CallbackHandler<Void> _callbackHandler;
    /**
     * Set once in init; false makes shouldAskForSignIn return false.
     */
    private boolean _googlePlayAvailable;

    @Bean
    protected DatabaseConnection _db;

    @RootContext
    protected Context _context;

    /**
     * Holds all per-machine state; clear() resets it in place rather than replacing it.
     */
    private StateHolder _sh;

    @AfterInject
    protected void init() {
        _sh = new StateHolder();

        // Order matters: the reset receiver calls clear(), which uses both _sh and
        // _callbackHandler, so both are created before it is registered.
        initHandlerForCallbacks();
        registerListenerForReset();
        checkForPlayServices();
    }

    private void checkForPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(_context);
        // Any result other than SUCCESS counts as unavailable.
        _googlePlayAvailable = (result == ConnectionResult.SUCCESS);

        if (!_googlePlayAvailable) {
            Logger.error(TAG, "Google Play Services not available. No loyalty login possible, resultCode=" + result);
        }
    }

    private void initHandlerForCallbacks() {
        _callbackHandler = new CallbackHandler<>();

        // Forwards start, stop and destroy so the handler can track the state of each registered
        // activity.
        LifeCycleObserver.getInstance().addWatcher(new LifeCycleObserver.WatcherAdapter() {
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

    public void registerLoyaltyCallback(Activity activity, Callback<Void> callback, boolean callNow) {
        // The current started state is passed in because the activity may register after its start
        // event was already forwarded.
        boolean isStarted = LifeCycleObserver.getInstance().isStarted(activity);
        _callbackHandler.create(activity, isStarted, callback);

        // With callNow, the new callback is sent the null payload at once, for that activity only,
        // instead of waiting for the next change.
        if (callNow) {
            _callbackHandler.updateSingleInstance(activity, null);
        }
    }

    private void registerListenerForReset() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED");

        // Any local broadcast with this action resets the machine state through clear().
        LocalBroadcastManager.getInstance(_context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clear();
            }
        }, intentFilter);
    }

    public OrderPaymentType getOrderPaymentType() {
        // The holder starts at FREE_VENDING and resets to it, so this fallback only covers a null
        // value.
        OrderPaymentType current = _sh.getOrderPaymentType();
        if (current != null) {
            return current;
        }
        return OrderPaymentType.FREE_VENDING;
    }

    public OrderPaymentType getCurrentOrderPaymentTypeFor(MenuItem menuItem) {
        // Items priced zero or below are free whatever the machine mode. For example, price 0 on a
        // PURCHASE machine gives FREE_VENDING, while price 250 gives PURCHASE.
        if (menuItem.getPrice() <= 0) {
            return OrderPaymentType.FREE_VENDING;
        }
        return getOrderPaymentType();
    }

    /**
     * Clear the machine related info. This is used when a new bluetooth connection is established
     */
    public void clear() {
        _sh.reset();
        _callbackHandler.update(null); // send up a clear state
    }

    public void update(MobilePaymentDeviceResponse mobilePaymentDeviceResponse) {
        // Passes changeOnly false, so callbacks fire on every response even when the mode is
        // unchanged.
        _sh.init(mobilePaymentDeviceResponse);
        updateOrderPaymentType(false);
    }

    /**
     * Returns whether callbacks were notified.
     */
    private boolean updateOrderPaymentType(boolean changeOnly) {
        OrderPaymentType cpt = _sh.getOrderPaymentType();

        // PURCHASE is sticky: once it is set, only clear() brings back FREE_VENDING. A non-empty
        // domain also forces PURCHASE. For example, mode FREE_VENDING with an empty domain stays
        // FREE_VENDING.
        if (_sh.hasDomain() || cpt == OrderPaymentType.PURCHASE) {
            _sh.setOrderPaymentType(OrderPaymentType.PURCHASE);
        } else {
            _sh.setOrderPaymentType(OrderPaymentType.FREE_VENDING);
        }

        OrderPaymentType pt = _sh.getOrderPaymentType();

        // When changeOnly is false the callbacks always fire. When it is true they fire only if
        // the mode differs from before, for example FREE_VENDING becoming PURCHASE.
        boolean changed = true;
        if (changeOnly) {
            changed = !(cpt == pt);
        }

        if (changed) {
            _callbackHandler.update(null);
        }

        return changed;
    }

    public void updateUserSignIn(@Nullable FirebaseUser user) {
        _db.updateUserData(user);
    }

    public boolean isUserSignIn() {
        return _db.getFirebaseManager().isLoggedIn();
    }

    public FirebaseManager getFirebaseManager() {
        return _db.getFirebaseManager();
    }

    public boolean shouldAskForSignIn() {
        // hasFeaturesRequiringSignIn returns false, so this returns false in every case.
        return _googlePlayAvailable && hasFeaturesRequiringSignIn() && !_sh.haveAlreadyAskedForSignIn() && !isUserSignIn();
    }

    public void askForSignIn(FragmentActivity context) {
        // The flag is set before launching, so shouldAskForSignIn returns false from then on until
        // clear() resets it.
        _sh.setAskedForSignIn(true);
        // The result comes back to the given activity under request code 1339.
        SignInActivity_.intent(context).startForResult(1339);
    }

    public void updateCompletedOrder(Order order) {
        OrderPaymentType orderPaymentType = (order.getPaymentType());
        switch(orderPaymentType) {
            case FREE_VENDING:
            case PURCHASE:
                break;
        }

        // Re-evaluates the mode with changeOnly true, so callbacks fire only if the mode actually
        // changed.
        updateOrderPaymentType(true);
    }

    public String getDomain() {
        return _sh.getDomain();
    }

    /**
     * Features requiring sign in could be hard coded in the service or found on the server.
     * For now there are none, so this just returns false.
     *
     * @return false
     */
    private boolean hasFeaturesRequiringSignIn() {
        return false;
    }

    private class StateHolder {
        private MobilePaymentDeviceResponse mpdr;
        private OrderPaymentType orderPaymentType = OrderPaymentType.FREE_VENDING;
        private String domain;
        private boolean alreadyAskedForSignIn;

        StateHolder() {
        }

        /**
         * Dereferences the response, so it must not be null. Without a merchant id the mode keeps
         * its previous value rather than dropping to FREE_VENDING.
         */
        private void init(MobilePaymentDeviceResponse mpdr) {
            this.mpdr = mpdr;
            this.domain = mpdr.getDomain();

            String merchantId = mpdr.getMerchantID();
            if (merchantId != null) {
                orderPaymentType = OrderPaymentType.PURCHASE;
            }
        }

        public void reset() {
            this.orderPaymentType = OrderPaymentType.FREE_VENDING;
            this.domain = null;
            this.mpdr = null;
            // Also re-enables the sign-in prompt for the next machine.
            alreadyAskedForSignIn = false;
        }

        public String getDomain() {
            return domain;
        }

        public boolean hasDomain() {
            // Null and the empty string both count as having no domain.
            return this.domain != null && this.domain.length() > 0;
        }

        public boolean haveAlreadyAskedForSignIn() {
            return this.alreadyAskedForSignIn;
        }

        public boolean setAskedForSignIn(boolean alreadyAskedForSignIn) {
            this.alreadyAskedForSignIn = alreadyAskedForSignIn;
            return alreadyAskedForSignIn;
        }

        public OrderPaymentType getOrderPaymentType() {
            return orderPaymentType;
        }

        public void setOrderPaymentType(OrderPaymentType orderPaymentType) {
            this.orderPaymentType = orderPaymentType;
        }
    }
}
