/*
 * Runs device operations one at a time over the shared connection held by CustomApplication. The
 * action of each queued intent selects an IDeviceOperation, that operation's request is sent, and
 * the reply comes back later through a Handler. JobIntentService hands work to onHandleWork one
 * item at a time on a background thread, so the static _state and _operation act as a single slot
 * shared between that thread and the handler. onHandleWork first waits until the previous reply
 * frees the slot or the timeout passes, then claims the slot and sends. The handler feeds the
 * reply into the stored operation, broadcasts its result intent locally and frees the slot.
 */
package com.ixnotix.topbrewer.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.operations.BrewStatusDeviceOperation;
import com.ixnotix.topbrewer.operations.CleanDeviceOperation;
import com.ixnotix.topbrewer.operations.IDeviceOperation;
import com.ixnotix.topbrewer.operations.InternetRouteDeviceOperation;
import com.ixnotix.topbrewer.operations.MenuDetailsDeviceOperation;
import com.ixnotix.topbrewer.operations.MenuDeviceOperation;
import com.ixnotix.topbrewer.operations.OrderDeviceOperation;
import com.ixnotix.topbrewer.operations.ResetDeviceOperation;
import com.ixnotix.topbrewer.operations.SessionOperation;
import com.ixnotix.topbrewer.operations.SfwuRawCommDeviceOperation;
import com.ixnotix.topbrewer.operations.TemperaturesDeviceOperation;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.utils.Logger;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class QueueRunnerService extends JobIntentService {
    private static final String TAG = "QueueRunnerService";

    protected static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, QueueRunnerService_.class, JOB_ID, intent);
    }

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1000;

    private static final int STATE_NONE = 0;
    private static final int STATE_WORKING = 1;
    private static final int STATE_AWAITING_RESPONSE = 2;

    /**
     * These fields are static, so the slot is shared by every instance of the service.
     */
    private static int _state = STATE_NONE;
    private static long _elapsedTime = 0;
    /**
     * Wait limit in milliseconds. With 50 ms steps, the wait gives up after 100 sleeps. The count
     * adds up sleep lengths rather than reading a clock.
     */
    private static long _timeOut = 5000;

    private static IDeviceOperation _operation = null;

    @Pref
    protected DevicePreferences_ _preferences;
    @Bean
    protected DatabaseConnection _db;


    @Override
    public void onCreate() {
        _preferences = new DevicePreferences_(this);
        _db = DatabaseConnection_.getInstance_(this);
        super.onCreate();
    }



    /**
     * The handler is created when the service instance is built, so its messages arrive on that
     * thread's looper, not on the worker thread that runs onHandleWork.
     */
    private Handler _requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // request written to the device
                case 3:
                    // Over Bluetooth Low Energy, the written bytes are neither decoded nor logged.
                    if(CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY)
                        return;
                    String writeMessage = new String((byte[]) msg.obj);
                    Logger.debug(TAG, "Request: " + Conv.bytesToHexString((byte[]) msg.obj) + " - " + writeMessage);
                    break;

                // response read from the device
                case 2:
                    // A reply while no operation is stored (a late one, after its timeout) is
                    // dropped, so it cannot free the slot of the operation that follows.
                    if (_state == STATE_AWAITING_RESPONSE && _operation != null) {
                        // Over Low Energy, the reply is neither applied nor broadcast; the slot is
                        // only freed so the next queued item can go ahead.
                        if(CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY){
                            _operation = null;
                            _state = STATE_WORKING;
                            return;
                        }
                        // A null payload frees the slot without a broadcast.
                        if (msg.obj != null) {
                            _operation.setDeviceResponse(msg.obj);
                            CustomApplication.sendLocalBroadcast(_operation.getBroadcastIntent());
                        }
                        _operation = null;
                        _state = STATE_WORKING;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onHandleWork(Intent intent) {

        // Without a connected device, the item is dropped and the slot state is left untouched.
        if(CustomApplication.getConnection() == null || !CustomApplication.getConnection().isConnected()){
            return;
        }

        _elapsedTime = 0;
        // Blocks while the previous operation waits for its reply. On timeout the stale operation
        // is discarded and the slot is forced to WORKING, so the handler drops any reply that
        // arrives later.
        while (_state == STATE_AWAITING_RESPONSE) {
            SystemClock.sleep(50);
            _elapsedTime += 50;
            if (_elapsedTime >= _timeOut) {
                _elapsedTime = 0;
                _operation = null;
                _state = STATE_WORKING;
                break;
            }
        }

        // Kept so the raw SFWU branch can restore it after the slot is claimed.
        int lastState = _state;

        // Set state to AWAITING_RESPONSE before we provide the connection with our handler
        _state = STATE_AWAITING_RESPONSE;

        // The handler is handed over again for each item, so the connection reports to this
        // instance's handler.
        CustomApplication.getConnection().initialize(_requestHandler);

        String action = intent.getAction();
        IDeviceOperation operation = null;

        if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS")) {
            operation = new BrewStatusDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET")) {
            operation = new ResetDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN")) {
            operation = new CleanDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU")) {
            operation = new MenuDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS")) {
            // A missing extra yields -1, which the request builder receives as the menu id.
            int menuId = intent.getIntExtra("_menuId", -1);
            operation = new MenuDetailsDeviceOperation(menuId);
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_TEMPERATURES")) {
            operation = new TemperaturesDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER")) {
            Order order = intent.getParcelableExtra("ORDER");
            operation = new OrderDeviceOperation(order);
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION")) {
            SessionOperation.SessionCommand sessionCmd = (SessionOperation.SessionCommand) intent.getSerializableExtra("_session_cmd");
            operation = new SessionOperation(sessionCmd);
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_CMD_ROUTABLE")) {
            operation = new InternetRouteDeviceOperation();
        } else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU")) {
            byte[] rawCommand = intent.getByteArrayExtra("_raw_bytes");
            operation = new SfwuRawCommDeviceOperation(rawCommand);
            // Raw SFWU commands put back the state found after the wait, so the slot is not held
            // for them. The next item does not wait, and the handler ignores replies unless the
            // state is awaiting a response.
            _state = lastState;
        } else {
            Logger.debug(TAG, "onHandleIntent unknown action [" + action + "]");
        }

        // The operation is stored before the send, so a reply that arrives right after sending
        // finds it.
        if (operation != null) {
            Logger.debug(TAG, "onHandleIntent send " + operation.getDebugString());
            IDeviceRequest request = operation.getDeviceRequest();
            _operation = operation;
            CustomApplication.getConnection().send(request);
        }
    }
}
