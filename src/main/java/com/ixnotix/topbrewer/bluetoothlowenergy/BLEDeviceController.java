/*
 * Maps the GATT services and characteristics of a connected device onto fields of one shared
 * instance, then turns app requests into characteristic reads, writes and notification setups.
 * registerGattService matches each discovered service by its upper-cased UUID, then walks the
 * matched services' characteristics and stores each known one, queuing reads for a few of them
 * straight away. sendRequest dispatches on the request's runtime type, and for command requests it
 * remembers which command went out so createOrderCmdStrResponse can later build the matching
 * response intent. Every read and write is posted to a main-looper handler and retried with
 * growing delays while the GATT call returns false. Because registration only sets fields on a
 * match, clear resets the service fields between devices.
 */
package com.ixnotix.topbrewer.bluetoothlowenergy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.operations.SessionOperation;
import com.ixnotix.topbrewer.requests.BrewStatusDeviceRequest;
import com.ixnotix.topbrewer.requests.CleanDeviceRequest;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.requests.InternetRouteDeviceRequest;
import com.ixnotix.topbrewer.requests.MenuDetailsDeviceRequest;
import com.ixnotix.topbrewer.requests.MenuDeviceRequest;
import com.ixnotix.topbrewer.requests.OrderDeviceRequest;
import com.ixnotix.topbrewer.requests.ResetDeviceRequest;
import com.ixnotix.topbrewer.requests.SessionRequest;
import com.ixnotix.topbrewer.requests.SfwuRawCommDeviceRequest;
import com.ixnotix.topbrewer.responses.CleanDeviceResponse;
import com.ixnotix.topbrewer.responses.OrderDeviceResponse;
import com.ixnotix.topbrewer.responses.ResetDeviceResponse;
import com.ixnotix.topbrewer.responses.SessionResponse;
import com.ixnotix.topbrewer.sfwu.SFWU;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds a single set of service and characteristic references, so every caller sees whatever the
 * most recent registration stored.
 */
public class BLEDeviceController {
    // device related event intents
    public static final String ACTION_BLE_DISCOVERY_STARTED = "ACTION_BLE_DISCOVERY_STARTED";
    public static final String ACTION_BLE_DISCOVERY_FINISHED = "ACTION_BLE_DISCOVERY_FINISHED";
    public static final String DEVICE_API_VERSION_OUTDATED = "DEVICE_API_VERSION_OUTDATED";

    // extras
    public static final String INTENT_EXTRA_BLUETOOTH_LE_DEVICE = "INTENT_EXTRA_BLUETOOTH_LE_DEVICE";
    public static final String INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND = "INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND";

    /**
     * Service and characteristic constants are kept in upper case because every comparison
     * upper-cases the discovered UUID first; a lower-case constant would never match.
     */
    public static final String GenericAccessServiceUUIDString = "00001800-0000-1000-8000-00805F9B34FB";
    public static final String GenericDeviceInformationServiceUUIDString = "0000180A-0000-1000-8000-00805F9B34FB";
    public static final String TopbrewerBaseServiceUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160000";

    public static final String TopbrewerDrinksMenuServiceUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160100";
    /**
     * Used as a prefix, not an exact UUID: any characteristic whose upper-cased UUID starts with
     * it is stored in Drinks_BaseDrink_CharacteristicMap.
     */
    public static final String Drinks_BaseDrink_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D70831601";
    public static final String Drinks_Drinks_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160201";
    public static final String Drinks_DrinksDidChange_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160202";

    public static final String TopbrewerMachineServiceUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160300";

    public static final String TopbrewerBrewStatusServiceUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160400";
    public static final String BrewStatus_Status_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160401";

    public static final String TopbrewerOrderServiceUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160500";
    public static final String Order_SetOrder_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160501";
    public static final String Order_MagicKey_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160502";
    public static final String Order_StartSession_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160503";
    public static final String Order_SessionTimeOut_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160504";


    /**
     * Unlike the other constants this one is not final, and registerGattCharacteristic reads its
     * value at each call.
     */
    public static String DrinkAvailabilitiesStatus_Status_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160403";
    public static final String Machine_LocalName_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160302";
    public static final String Maschine_Sfwu_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160330";


    public static final String Machine_PaymentSystems_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160303";
    public static final String Generic_DeviceSerialNumber_CharacteristicUUIDString = "00002A25-0000-1000-8000-00805F9B34FB";
    public static final String Base_MachineAPIVersion_CharacteristicUUIDString = "C0FFEE00-2624-46FF-9311-4D7083160001";

    public static final Integer MaximumAPIVersion = 2;

    private static final boolean ORDER_CMD_ENABLED = false;
    public static final String TAG = "BLEDeviceControlle";

    private static BLEDeviceController instance = null;
    private static HashMap<String, String> uuid2NameMap = null;

    /**
     * Each service field is set by registerGattService on a UUID match and stays null when the
     * device did not expose that service.
     */
    public BluetoothGattService TopbrewerBaseService;
    public BluetoothGattService TopbrewerDrinksMenuService;
    public BluetoothGattService TopbrewerMachineService;
    public BluetoothGattService TopbrewerBrewStatusService;
    public BluetoothGattService TopbrewerOrderService;
    public BluetoothGattService DeviceInformationService;

    /**
     * Characteristic fields are null until a characteristic with the matching UUID is registered;
     * the session, raw-channel and command branches of sendRequest expect theirs to be registered
     * already.
     */
    public BluetoothGattCharacteristic BrewStatus_Status_Characteristic;

    public BluetoothGattCharacteristic Order_SetOrder_Characteristic;
    public BluetoothGattCharacteristic Order_MagicKey_Characteristic;
    public BluetoothGattCharacteristic Order_StartSession_Characteristic;
    public BluetoothGattCharacteristic Order_SessionTimeOut_Characteristic;

    public BluetoothGattCharacteristic Drinks_Availability_Status_Characteristic;
    public BluetoothGattCharacteristic Drinks_Drinks_Characteristic;
    public BluetoothGattCharacteristic Drinks_DrinksDidChange_Characteristic;
    /**
     * Keyed by the drink index parsed from the last two UUID characters; MenuDetailsDeviceRequest
     * looks entries up by its menu id.
     */
    public SparseArray<BluetoothGattCharacteristic> Drinks_BaseDrink_CharacteristicMap;

    public BluetoothGattCharacteristic Machine_LocalName_Characteristic;
    public BluetoothGattCharacteristic Machine_PaymentService_Characteristic;
    public BluetoothGattCharacteristic Machine_SfwuChannel_Characteristic;

    public BluetoothGattCharacteristic Device_Information_Characteristic;

    /**
     * Set after each reset, order or clean command is sent, and read by createOrderCmdStrResponse
     * to choose which response to build.
     */
    private String _lastCmdStr;
    /**
     * Pending command bytes that sendChunck drains at most 20 at a time; finishedSendingCommand
     * treats null or empty as done.
     */
    private byte[] bytesToSend;

    /**
     * All GATT reads and writes are posted here, so they run on the main thread in the order they
     * were queued, with retries re-posted to the same field.
     */
    private Handler _handler;

    /**
     * Only the first letters matter, because createOrderCmdStrResponse tests _lastCmdStr with
     * startsWith.
     */
    public static final String ORDER_CMD_STR = "o";
    public static final String RESET_CMD_STR = "r";
    public static final String CLEAN_CMD_STR = "c";

    /**
     * Private, so getIntance is the only way to obtain the controller.
     */
    private BLEDeviceController() {
        clear();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BLEDeviceController getIntance() {
        if (instance == null)
            instance = new BLEDeviceController();
        return instance;
    }

    /**
     * Resets the handler, the base drink map and the six service fields. Every characteristic
     * field keeps its value.
     */
    public void clear() {
        _handler = new Handler(Looper.getMainLooper());
        Drinks_BaseDrink_CharacteristicMap = new SparseArray();
        TopbrewerBaseService = null;
        DeviceInformationService = null;
        TopbrewerOrderService = null;
        TopbrewerBrewStatusService = null;
        TopbrewerMachineService = null;
        TopbrewerDrinksMenuService = null;
    }

    /**
     * Checks only the drinks menu, machine, brew status and order services; the base and device
     * information services may be missing and this still returns true.
     */
    public boolean isAllServicesFound() {
        return TopbrewerDrinksMenuService != null && TopbrewerMachineService != null && TopbrewerBrewStatusService != null && TopbrewerOrderService != null;
    }

    public void registerGattService(BluetoothGatt gatt, List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            // UUID.toString yields lower-case hex, so upper-casing is what lets the equals checks
            // against the constants succeed.
            String serviceUUIDString = service.getUuid().toString().toUpperCase(Locale.ENGLISH);
            // Services matching none of the constants are only logged, and a matched service
            // overwrites whatever the field held before.
            if (serviceUUIDString.equals(TopbrewerBaseServiceUUIDString))
               TopbrewerBaseService = service;
            else if (serviceUUIDString.equals(TopbrewerDrinksMenuServiceUUIDString)) {
                TopbrewerDrinksMenuService = service;
            } else if (serviceUUIDString.equals(TopbrewerMachineServiceUUIDString)) {
                TopbrewerMachineService = service;
            } else if (serviceUUIDString.equals(TopbrewerBrewStatusServiceUUIDString)) {
                TopbrewerBrewStatusService = service;
            } else if (serviceUUIDString.equals(TopbrewerOrderServiceUUIDString)) {
                TopbrewerOrderService = service;
            } else if (serviceUUIDString.equals(GenericDeviceInformationServiceUUIDString)) {
                DeviceInformationService = service;
            }
            Logger.debug(TAG, "found service " + serviceUUIDString);
        }
        // When the base service exists only its characteristics are registered here, for example
        // the API version, which gets a read queued; the other five services then wait for
        // requestServices.
        if( TopbrewerBaseService != null)
            registerCharacteristics(gatt, TopbrewerBaseService);
        else {
            registerCharacteristics(gatt, TopbrewerDrinksMenuService);
            registerCharacteristics(gatt, TopbrewerMachineService);
            registerCharacteristics(gatt, TopbrewerBrewStatusService);
            registerCharacteristics(gatt, TopbrewerOrderService);
            registerCharacteristics(gatt, DeviceInformationService);
        }
    }

    /*
     *  requests characteristics of all known services
     */
    public void requestServices(BluetoothGatt gatt) {
            // Registers the same five services as the no-base-service path of registerGattService;
            // any of them still null is skipped by registerCharacteristics.
            registerCharacteristics(gatt, TopbrewerDrinksMenuService);
            registerCharacteristics(gatt, TopbrewerMachineService);
            registerCharacteristics(gatt, TopbrewerBrewStatusService);
            registerCharacteristics(gatt, TopbrewerOrderService);
            registerCharacteristics(gatt, DeviceInformationService);
    }

    /**
     * A service the device does not offer (null) has nothing to register.
     */
    private void registerCharacteristics(BluetoothGatt gatt, BluetoothGattService service) {
        if (service == null)
            return;
        List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristicList)
            registerGattCharacteristic(gatt, characteristic);
    }

    /**
     * Stores a characteristic in the field or map entry matching its UUID; for payment systems,
     * API version and serial number it also queues a read right away.
     */
    private void registerGattCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String characteristicUUIDString = characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
        // The prefix test runs before the exact matches, so a UUID with this prefix never reaches
        // the later branches.
        if (characteristicUUIDString.startsWith(Drinks_BaseDrink_CharacteristicUUIDString)) {
            // A standard UUID string is 36 characters, so this keeps the two-character substring
            // after the prefix.
            if (characteristicUUIDString.length() >= 36) {
                // the last two digits of the UUID are the drink index
                String indexStr = characteristicUUIDString.substring(characteristicUUIDString.length() - 2);
                try {
                    // Parsed as decimal: "...4D7083160112" gives index 12, while a hex pair such
                    // as "0A" throws and is only logged, leaving that drink out of the map.
                    int idx = Integer.parseInt(indexStr);
                    Drinks_BaseDrink_CharacteristicMap.put(idx, characteristic);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "invalid Drinks_BaseDrink " + indexStr + " " + characteristicUUIDString);
                }
            }
        } else if (characteristicUUIDString.equals(Drinks_Drinks_CharacteristicUUIDString)) {
            Drinks_Drinks_Characteristic = characteristic;

        } else if (characteristicUUIDString.equals(Drinks_DrinksDidChange_CharacteristicUUIDString)) {
            Drinks_DrinksDidChange_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(DrinkAvailabilitiesStatus_Status_CharacteristicUUIDString)) {
            Drinks_Availability_Status_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Machine_LocalName_CharacteristicUUIDString)) {
            Machine_LocalName_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Machine_PaymentSystems_CharacteristicUUIDString)) {
            Machine_PaymentService_Characteristic = characteristic;
            // The payment systems value is read as soon as it is registered, without waiting for a
            // request.
            readCharacteristic(gatt, characteristic);
        } else if (characteristicUUIDString.equals(BrewStatus_Status_CharacteristicUUIDString)) {
            BrewStatus_Status_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Order_SetOrder_CharacteristicUUIDString)) {
            Order_SetOrder_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Order_MagicKey_CharacteristicUUIDString)) {
            Order_MagicKey_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Base_MachineAPIVersion_CharacteristicUUIDString)) {
            // The API version is read but not kept in a field; its value is only available through
            // the read result.
            readCharacteristic(gatt, characteristic);
        } else if (characteristicUUIDString.equals(Order_StartSession_CharacteristicUUIDString)) {
            Order_StartSession_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Order_SessionTimeOut_CharacteristicUUIDString)) {
            Order_SessionTimeOut_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Maschine_Sfwu_CharacteristicUUIDString)) {
            Machine_SfwuChannel_Characteristic = characteristic;
        } else if (characteristicUUIDString.equals(Generic_DeviceSerialNumber_CharacteristicUUIDString)) {
            Device_Information_Characteristic = characteristic;
            // The serial number characteristic is both stored and read immediately.
            readCharacteristic(gatt, characteristic);
        } else {
            Logger.debug(TAG, "unknown Characteristic " + characteristicUUIDString);
        }
    }

    public void sendRequest(BluetoothGatt gatt, IDeviceRequest request) {
        if (request instanceof ResetDeviceRequest) {
            // SFWU builds the command bytes, which go as one whole value to the set-order
            // characteristic.
            byte[] cmdBytes = SFWU.getInstance().getRequest(request.getSFWUCommand(), request.getSFWUData());
            sendOrderCmd(gatt, cmdBytes);
            // Records the command type so a later write result or write error produces a reset
            // response.
            _lastCmdStr = RESET_CMD_STR;
        } else if (request instanceof OrderDeviceRequest) {
            byte[] cmdBytes = SFWU.getInstance().getRequest(request.getSFWUCommand(), request.getSFWUData());
            sendOrderCmd(gatt, cmdBytes);
            _lastCmdStr = ORDER_CMD_STR;
        } else if (request instanceof MenuDeviceRequest) {
            // Without the drinks characteristic nothing is read and only a warning is logged.
            if (Drinks_Drinks_Characteristic != null) {
                if (Drinks_Availability_Status_Characteristic != null) {
                    // Queued before the drinks read, so the handler issues the availability read
                    // first.
                    readCharacteristic(gatt, Drinks_Availability_Status_Characteristic);
                }
                readCharacteristic(gatt, Drinks_Drinks_Characteristic);
            } else {
                Logger.error("warning", "warning");
            }
        } else if (request instanceof BrewStatusDeviceRequest) {
            // A null brew status characteristic is not read; the posted runnable only logs it.
            readCharacteristic(gatt, BrewStatus_Status_Characteristic);
        } else if (request instanceof MenuDetailsDeviceRequest) {
            MenuDetailsDeviceRequest menuDetailsRequest = (MenuDetailsDeviceRequest) request;
            int menuId = menuDetailsRequest.getMenuId();
            // SparseArray.get returns null for an index never registered, which leads to the error
            // log below.
            BluetoothGattCharacteristic menuDetailsChar = Drinks_BaseDrink_CharacteristicMap.get(menuId);
            if (menuDetailsChar != null)
                readCharacteristic(gatt, menuDetailsChar);
            else
                Logger.error(TAG, "BluetoothGattCharacteristic for menuId not defined: " + menuId);
        } else if( request instanceof CleanDeviceRequest){
           byte[] cmdBytes = SFWU.getInstance().getRequest(request.getSFWUCommand(), request.getSFWUData());
           sendOrderCmd(gatt, cmdBytes);
           _lastCmdStr = CLEAN_CMD_STR;
        } else if( request instanceof SessionRequest){
           SessionOperation.SessionCommand command = ((SessionRequest)request).getCmd();
            // Any command other than SESSION_START writes "stop".
            String session = SessionOperation.SessionCommand.SESSION_START == command ? "start" : "stop";

            Order_StartSession_Characteristic.setValue(session);
            writeCharacteristic(gatt, Order_StartSession_Characteristic );
        } else if( request instanceof  SfwuRawCommDeviceRequest){
            SfwuRawCommDeviceRequest deviceRequest = (SfwuRawCommDeviceRequest)request;
            // The raw request bytes are written as one value with no chunking.
            Machine_SfwuChannel_Characteristic.setValue(deviceRequest.getBytes());
            writeCharacteristic(gatt,  Machine_SfwuChannel_Characteristic);
        } else if( request instanceof InternetRouteDeviceRequest) {
            // Without the SFWU channel characteristic the request ends here after logging, and no
            // notification is set up.
            if(Machine_SfwuChannel_Characteristic == null ) {
                Logger.error(TAG, "Failed to register for SFWU notification via BLE because Machine_SfwuChannel_Characteristic == null");
                return;
            }
            registerNotifications(gatt, Machine_SfwuChannel_Characteristic );
        } else {
            Logger.error(TAG, "Unknown request " + request);
        }
    }

    /**
     * Writes the whole command in one value; splitting into 20-byte pieces happens only through
     * sendChunck.
     */
    private void sendOrderCmd(BluetoothGatt gatt, byte[] cmdBytes) {
        Order_SetOrder_Characteristic.setValue(cmdBytes);
        writeCharacteristic(gatt, Order_SetOrder_Characteristic);
    }

    /**
     * Each call writes at most one chunk and returns false while bytes remain, so a caller repeats
     * it until it returns true.
     */
    public boolean finishedSendingCommand(BluetoothGatt gatt ) {
        if( bytesToSend != null && bytesToSend.length > 0 ) {
            sendChunck(gatt);
            return false;
        }
        return true;
    }

    // writes the pending bytes in chunks of at most 20 bytes
    private void sendChunck(BluetoothGatt gatt ) {
        // With 45 pending bytes the first call writes bytes 0 to 19 and keeps 25, the second
        // writes 20 and keeps 5, the third writes those 5 and sets bytesToSend to null, and the
        // next finishedSendingCommand returns true.
        if( bytesToSend.length > 20) {
            byte[] partialBytes = new byte[20];
            System.arraycopy(bytesToSend, 0, partialBytes, 0, 20 );
            Order_SetOrder_Characteristic.setValue(partialBytes);
            writeCharacteristic(gatt, Order_SetOrder_Characteristic);
            byte[] newBytes = new byte[bytesToSend.length - 20];
            System.arraycopy(bytesToSend,20, newBytes, 0, bytesToSend.length - 20 );
            bytesToSend = newBytes;
        } else {
            Order_SetOrder_Characteristic.setValue(bytesToSend);
            writeCharacteristic(gatt, Order_SetOrder_Characteristic);
            bytesToSend = null;
        }
    }

    /**
     * Does nothing unless the characteristic has the notify property; otherwise enables
     * notifications locally and writes the configuration descriptor.
     */
    public void registerNotifications(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            String characteristicUUIDString = characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
            // Enables local delivery of notifications; the descriptor write below is what asks the
            // device to send them.
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            List<BluetoothGattDescriptor> descriptors =  characteristic.getDescriptors();
            for( BluetoothGattDescriptor desc : descriptors ) {
                Logger.debug(TAG," desc " + desc.getUuid());
            }
            // client characteristic configuration descriptor
            BluetoothGattDescriptor notifyEnableDescriptor = characteristic.getDescriptor(UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" ));
            // Without this descriptor only local delivery is enabled and the device is not asked
            // to notify.
            if (notifyEnableDescriptor != null) {
                Logger.debug(TAG, "Got descriptor for notify, notifyEnableDescriptor=" + notifyEnableDescriptor);
                boolean success = notifyEnableDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Written directly rather than through the handler, and the descriptor write gets
                // no retry.
                mBluetoothGatt.writeDescriptor(notifyEnableDescriptor);
                Logger.debug(TAG, "setValue returned " + success);
            }
            Logger.debug(TAG, "Notification listen Characteristic " + characteristicUUIDString);
        }
    }

    /**
     * Each call posts its own runnable whose retry counter starts at 0, giving at most five
     * attempts spaced 220, 440, 660 and 880 ms apart.
     */
    private void readCharacteristic(final BluetoothGatt mBluetoothGatt, final BluetoothGattCharacteristic characteristic) {
        _handler.post(new Runnable() {
            int retry;

            @Override
            public void run() {
                // A null gatt or characteristic is logged once and not retried.
                if (mBluetoothGatt != null && characteristic != null ) {
                    boolean success = mBluetoothGatt.readCharacteristic(characteristic);
                    Logger.debug(TAG, "readCharacteristic   " + characteristic.getUuid() + " " + success);
                    // After the fifth failed attempt retry is 4, so the error log reports 5 tries.
                    if ((!success) && (retry < 4)) {
                        retry++;
                        _handler.postDelayed(this, retry * 220);
                    } else {
                        if (!success) {
                            Logger.error(TAG, "readCharacteristic aborted after " + (retry + 1) + " tries without success.");
                        }
                    }
                } else
                    Logger.debug(TAG, "mBluetoothGatt null - ignore readCharacteristic");
            }
        });
    }

    /**
     * Same pattern as readCharacteristic but with at most four attempts, delayed 150, 300 and 450
     * ms.
     */
    private void writeCharacteristic(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
        _handler.post(new Runnable() {
            int retry;

            @Override
            public void run() {
                if( bluetoothGatt != null ) {
                    boolean success = bluetoothGatt.writeCharacteristic(characteristic);
                    // The value is taken when the runnable runs, so the log shows the
                    // characteristic's value at write time, not at the moment of posting.
                    Logger.debug(TAG, "writeCharacteristic " + characteristic.getUuid() + " " + success + " value=" + Conv.bytesToHexString(characteristic.getValue()));
                    if ((!success) && (retry < 3)) {
                        retry++;
                        _handler.postDelayed(this, retry * 150);
                    } else {
                        if (!success) {
                            Logger.error(TAG, "writeCharacteristic aborted after " + (retry + 1) + " tries without success.");
                        }
                    }
                } else {
                    Logger.debug(TAG, "mBluetoothGatt null - ignore writeCharacteristic");
                }
            }
        });
    }

    /**
     * Only logs the failed read; no response is broadcast.
     */
    public void handleCharacteristicsReadError(BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(TAG, "handleCharacteristicsReadError, characteristic=" + characteristic.getUuid() + ", status=" + status);
    }

    /**
     * For the session characteristic broadcasts a failed SessionResponse; for the set-order
     * characteristic broadcasts the response for the last command with success false; other write
     * errors are only logged.
     */
    public void handleCharacteristicsWriteError(BluetoothGattCharacteristic characteristic, int status) {
        // Upper-cased with Locale.US so the comparison matches the upper-case constants.
        String uuiString = characteristic.getUuid().toString().toUpperCase(Locale.US);
        Logger.error(TAG, "handleCharacteristicsWriteError, characteristic=" + uuiString + ", status = " + status);
        if (uuiString.equals(Order_StartSession_CharacteristicUUIDString)) {
            SessionResponse sessionResponse = new SessionResponse(false);
            Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION");
            intent.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", sessionResponse);
            CustomApplication.sendLocalBroadcast(intent);
        } else if (uuiString.equals(Order_SetOrder_CharacteristicUUIDString)) {
            Intent intent = createOrderCmdStrResponse(false);
            // Null when no command was recorded or its type is unknown, and then nothing is
            // broadcast.
            if (intent != null)
                CustomApplication.sendLocalBroadcast(intent);
        }
    }

    /**
     * Builds the response intent for the command recorded in _lastCmdStr, or returns null when
     * none was recorded or it is unknown.
     */
    public Intent createOrderCmdStrResponse(boolean success) {
        Logger.debug(TAG, "createOrderCmdStrResp ok=" + success + ", lastCmdStr=" + _lastCmdStr);
        if (_lastCmdStr != null) {
            // Only the order response carries the success flag; reset and clean responses are
            // built the same way whether success is true or false.
            if (_lastCmdStr.startsWith(ORDER_CMD_STR)) {
                OrderDeviceResponse orderDeviceResponse = new OrderDeviceResponse(success);
                // The order response is sent with the RESPONSE_SESSION action, not a separate
                // order action.
                Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION");
                intent.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", orderDeviceResponse);
                return intent;
            } else if (_lastCmdStr.startsWith(RESET_CMD_STR)) {
                ResetDeviceResponse resetDeviceResponse = new ResetDeviceResponse();
                Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET");
                intent.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", resetDeviceResponse);
                return intent;
            } else if (_lastCmdStr.startsWith(CLEAN_CMD_STR)) {
                CleanDeviceResponse cleanDeviceResponse = new CleanDeviceResponse();
                Intent intent = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN");
                intent.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", cleanDeviceResponse);
                return intent;
            } else  {
                Logger.error(  "response unhandled " + _lastCmdStr);
            }
        }
        return null;
    }

    /**
     * Fills uuid2NameMap with two service entries on the first call; later calls leave the map
     * unchanged.
     */
    public static String uui2name() {
        if (uuid2NameMap == null) {
            uuid2NameMap = new HashMap<>();
            uuid2NameMap.put(BLEDeviceController.TopbrewerDrinksMenuServiceUUIDString, "TopbrewerDrinksMenuServiceUUIDString");
            uuid2NameMap.put(BLEDeviceController.TopbrewerMachineServiceUUIDString, "TopbrewerMachineServiceUUIDString");
        }
        return "";
    }

    public void requestTimeout(BluetoothGatt gatt) {
       // Queues a read of the session timeout characteristic; if it was never registered the
       // posted runnable only logs and skips.
       readCharacteristic(gatt, Order_SessionTimeOut_Characteristic);
    }
}
