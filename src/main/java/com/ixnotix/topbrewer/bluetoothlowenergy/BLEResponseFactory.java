/*
 * Turns a value read from a BLE GATT characteristic into an Intent that carries a parsed response
 * object. createResponseIntent matches the uppercased characteristic UUID against constants on
 * BLEDeviceController and hands the raw byte array to a private parser. Each parser walks the
 * bytes with a running index, reading fixed-width fields and length-prefixed strings, and checks
 * each string's bounds with checkRange. The parsed object is stored under the extra
 * "INTENT_EXTRA_IDEVICE_RESPONSE", with one action per response type. An IndexOutOfBoundsException
 * makes the whole result null, and the numeric apiVersion string chooses between two multi-byte
 * readers for menu and menu-details data.
 */
package com.ixnotix.topbrewer.bluetoothlowenergy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.ixnotix.topbrewer.entities.BrewStatus;
import com.ixnotix.topbrewer.entities.Conv;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.Menu;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Temperatures;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.DrinkAvailabilityDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.MobilePaymentDeviceResponse;
import com.ixnotix.topbrewer.responses.SessionResponse;
import com.ixnotix.topbrewer.responses.SfwuRawResponse;
import com.ixnotix.topbrewer.responses.TemperaturesDeviceResponse;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stateless holder of static parsing helpers; every method works only on the arguments it is
 * given.
 */
public class BLEResponseFactory {
    public static final String TAG = "BLEResponseFactory";

    /**
     * Returns null for every branch that builds no Intent: unimplemented, logged-only or unknown
     * characteristics, an unfinished order command, and malformed data. Only
     * IndexOutOfBoundsException is caught here, so a non-numeric apiVersion (NumberFormatException
     * from Integer.parseInt) or a null value reaches the caller.
     */
    public static Intent createResponseIntent(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, String apiVersion){
        Intent response = null;
        // Uppercasing with a fixed locale keeps the comparisons with the uppercase constants below
        // independent of the device's default locale.
        final String characteristicUuid = characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
        try {
            if (characteristicUuid.equals(BLEDeviceController.BrewStatus_Status_CharacteristicUUIDString)){
                BrewStatusDeviceResponse r = createBrewStatusDeviceResponse(characteristic);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.equals(BLEDeviceController.Drinks_Drinks_CharacteristicUUIDString)){
                MenuDeviceResponse r = createMenuDeviceResponse(characteristic, apiVersion);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.equals(BLEDeviceController.Drinks_DrinksDidChange_CharacteristicUUIDString)){
                Logger.error(TAG, "createResponseIntent not impl "+characteristicUuid);
            }else if (characteristicUuid.equals(BLEDeviceController.DrinkAvailabilitiesStatus_Status_CharacteristicUUIDString)){
                DrinkAvailabilityDeviceResponse r = createDrinkAvailabilityDeviceResponse(characteristic, apiVersion);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_DRINKS_AVAILABILITY");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.equals(BLEDeviceController.Machine_LocalName_CharacteristicUUIDString)){
                Logger.error(TAG, "createResponseIntent not impl "+characteristicUuid);
            }else if (characteristicUuid.equals(BLEDeviceController.Generic_DeviceSerialNumber_CharacteristicUUIDString)){
                // The serial number is only logged as hex, and no Intent is produced for it.
                String value = Conv.bytesToHexString(characteristic.getValue());
                Logger.debug(TAG, "Connected device serial number: "+value);
            }else if (characteristicUuid.equals(BLEDeviceController.Maschine_Sfwu_CharacteristicUUIDString)){
                String payload = Conv.bytesToHexString(characteristic.getValue());
                Logger.debug(TAG, "Receive SFWU RAW data: "+payload);
                SfwuRawResponse r = createSfwuRawResponse(characteristic);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.startsWith(BLEDeviceController.Drinks_BaseDrink_CharacteristicUUIDString)){
                MenuDetailsDeviceResponse r = createMenuDetailsDeviceResponse(characteristic, apiVersion);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.equals(BLEDeviceController.Order_SetOrder_CharacteristicUUIDString)){
                // An Intent is built only once BLEDeviceController reports that sending has
                // finished; otherwise null is returned and the partial state is only logged.
                boolean finished = BLEDeviceController.getIntance().finishedSendingCommand(bluetoothGatt);
                if (finished){
                    response = BLEDeviceController.getIntance().createOrderCmdStrResponse(true);
                }else {
                    Logger.debug(TAG, "not finishedSendingCommand "+characteristicUuid);
                }
            }else if (characteristicUuid.equals(BLEDeviceController.Order_MagicKey_CharacteristicUUIDString)){
                Logger.error(TAG, "createResponseIntent not impl "+characteristicUuid);
            }else if (characteristicUuid.equals(BLEDeviceController.Order_StartSession_CharacteristicUUIDString)){
                // The session response is always successful and is built without reading the
                // characteristic's value.
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", new SessionResponse(true));
            }else if (characteristicUuid.equals(BLEDeviceController.Machine_PaymentSystems_CharacteristicUUIDString)){
                MobilePaymentDeviceResponse r = createMobilePaymentDeviceResponse(characteristic, apiVersion);
                response = new Intent("com.ixnotix.topbrewer.intent.action.RESPONSE_MOBILE_PAYMENT_SYSTEMS");
                response.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", r);
            }else if (characteristicUuid.equals(BLEDeviceController.Order_SessionTimeOut_CharacteristicUUIDString)){
                // getFloatValue with FORMAT_FLOAT reads a 4-byte float starting at offset 4 and
                // yields null when the value is too short; no Intent is built here, so the method
                // returns null.
                Float balance = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 4);
            }else {
                Logger.error(TAG, "unknown Characteristic "+characteristicUuid);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.error(TAG, "malformed data for Characteristic "+characteristicUuid+": "+e.toString());
            response = null;
        }
        return response;
    }

    /**
     * Expects a UTF-8 JSON object. Key "1" sets the merchant ID, and "FirstFree" and "reward" are
     * read only when "domain" is present. An empty value yields an empty response. Any exception,
     * whether decoding, JSON or a cast, is logged and returns the response filled up to that
     * point.
     */
    private static MobilePaymentDeviceResponse createMobilePaymentDeviceResponse(BluetoothGattCharacteristic characteristic, String apiVersion){
        MobilePaymentDeviceResponse response = new MobilePaymentDeviceResponse();
        try {
            String jsonSrc = "";
            if (characteristic.getValue().length > 0) {
                jsonSrc = new String(characteristic.getValue(), "UTF-8");
                JSONObject aJson = new JSONObject(jsonSrc);
                if (aJson.has("1")) {
                    String merchantId = aJson.getString("1");
                    response.setMerchantID(merchantId);
                }
                if (aJson.has("domain")) {
                    String domain = aJson.getString("domain");
                    response.setDomain(domain);

                    if (aJson.has("FirstFree")){
                        Integer firstFreeCount = aJson.getInt("FirstFree");
                        response.setFirstIsFreeCount(firstFreeCount);
                    }
                    if (aJson.has("reward")){
                        // A direct cast, unlike getInt, so a reward stored as a non-integer JSON
                        // value throws ClassCastException, which is caught below and leaves the
                        // reward count unset.
                        Integer rewardRedeemCount = (Integer)aJson.get("reward");
                        response.setRewardRedeemCount(rewardRedeemCount);
                    }
                }
            }
        }catch (Exception e){
            Logger.error(TAG, e.toString());
        }
        return response;
    }


    /**
     * Layout: byte 0 is the brew status, and the menu status block follows immediately from index
     * 1.
     */
    private static BrewStatusDeviceResponse createBrewStatusDeviceResponse(BluetoothGattCharacteristic characteristic){
        byte[] data = characteristic.getValue();
        int index = 0;
        BrewStatusDeviceResponse brewStatusDeviceResponse = new BrewStatusDeviceResponse();
        BrewStatus brewStatus = new BrewStatus();
        // initBrewStatus reports one consumed byte, so the menu status is parsed starting at index
        // 1.
        index += initBrewStatus(brewStatus, data);
        brewStatusDeviceResponse.setBrewStatus(brewStatus);

        MenuStatus menuStatus = new MenuStatus();
        initMenuStatus(menuStatus, data, index);
        brewStatusDeviceResponse.setMenuStatus(menuStatus);
        return brewStatusDeviceResponse;
    }

    /**
     * Layout: system status (1), UID length (1), item count (1), the UID string, then for each
     * item its id (1), graphic id (1), price (2), name length (1) and name. For example, a 3-byte
     * UID and two items named with 5 and 4 bytes take 3+3+10+9 = 25 bytes.
     */
    private static MenuDeviceResponse createMenuDeviceResponse(BluetoothGattCharacteristic characteristic, String apiVersion){
        MenuDeviceResponse menuDeviceResponse = new MenuDeviceResponse();

        Menu menu = new Menu();
        List<MenuItem> menuItemList = new ArrayList<MenuItem>();
        menu.setMenuItems(menuItemList);
        menuDeviceResponse.setMenu(menu);

        MenuStatus menuStatus = new MenuStatus();
        menuDeviceResponse.setMenuStatus(menuStatus);

        byte[] data = characteristic.getValue();
        int index = 0;
        int systemStatus = Conv.toInt8(data, index++);
        menuStatus.setSystemStatus(systemStatus);
        int menuUidLen = Conv.toInt8(data, index++);
        int menuItemCount = Conv.toInt8(data, index++);

        // Only the string lengths are bounds-checked; the fixed-width fields are read through Conv
        // without a prior checkRange.
        checkRange(data, index, menuUidLen);
        menu.setUniqueIdentifier(Conv.toString(data, index, menuUidLen));
        Logger.debug(TAG, "MenuDeviceResponse menu : UID = ["+menu.getUniqueIdentifier()+"], apiVersion = ["+apiVersion+"]");
        index += menuUidLen;
        for (int i=0; i<menuItemCount; i++){

            MenuItem item = new MenuItem();

            int id = Conv.toInt8(data, index++);         //1 byte
            item.setId(id);
            int graphicId = Conv.toInt8(data, index++);  //1 byte
            item.setGraphicId(graphicId);
            // apiVersion is parsed again for every item. Above 1 the price is read with
            // toInt16RewersOrder, otherwise with toInt16; both consume 2 bytes, so the index
            // advances the same way.
            if (Integer.parseInt(apiVersion) > 1){
                int price = Conv.toInt16RewersOrder(data, index);      //2 byte
                index+=2;
                item.setPrice(price);
            }else {
                int price = Conv.toInt16(data, index);      //2 byte
                index+=2;
                item.setPrice(price);
            }

            int drinkNameLen = Conv.toInt8(data, index++); //1 byte
            checkRange(data, index, drinkNameLen);
            item.setName(Conv.toString(data, index, drinkNameLen));
            index+= drinkNameLen;

            menuItemList.add(item);

        }
        return menuDeviceResponse;
    }

    /**
     * Copies every byte, in order, as one availability entry and does no further decoding; an
     * empty value gives an empty list.
     */
    private static DrinkAvailabilityDeviceResponse createDrinkAvailabilityDeviceResponse(BluetoothGattCharacteristic characteristic, String apiVersion){
        DrinkAvailabilityDeviceResponse drinkAvailabilityDeviceResponse = new DrinkAvailabilityDeviceResponse();
        byte[] data = characteristic.getValue();
        List<Byte> menuItemsAvailability = new ArrayList<Byte>(data.length);
        for (byte b : data){
            menuItemsAvailability.add(b);
        }
        drinkAvailabilityDeviceResponse.setMenuItemsAvailability(menuItemsAvailability);
        return drinkAvailabilityDeviceResponse;
    }

    /**
     * Parses a menu status block that starts at byte 0 of the value.
     */
    private static MenuStatusDeviceResponse createMenuStatusDeviceResponse(BluetoothGattCharacteristic characteristic){
        MenuStatusDeviceResponse menuStatusDeviceResponse = new MenuStatusDeviceResponse();
        MenuStatus menuStatus = new MenuStatus();
        menuStatusDeviceResponse.setMenuStatus(menuStatus);
        initMenuStatus(menuStatus, characteristic.getValue(), 0);
        return menuStatusDeviceResponse;
    }

    /**
     * Layout: byte 0 is skipped, byte 1 is the record count, and the records follow back to back.
     * The index advances by the byte count that initTemperatures returns for each record.
     */
    private static TemperaturesDeviceResponse createTemperaturesDeviceResponse(BluetoothGattCharacteristic characteristic){
        byte[] data = characteristic.getValue();
        TemperaturesDeviceResponse temperaturesDeviceResponse = new TemperaturesDeviceResponse();
        List<Temperatures> temperaturesList = new ArrayList<Temperatures>();
        temperaturesDeviceResponse.setTemperatures(temperaturesList);
        // byte 0 is not read
        int index = 1;
        int nSubsystems =Conv.toInt8(data, index++);
        for (int i=0; i<nSubsystems; i++){
            Temperatures t = new Temperatures();
            index += initTemperatures(t, data, index);
            temperaturesList.add(t);
        }

        return temperaturesDeviceResponse;
    }

    /**
     * Layout: UID, item id and graphic id (1 byte each), then min, nominal and max (4 bytes each),
     * then cup type, ingredient count and name length (1 byte each), so the name starts at byte
     * 18. Each ingredient follows as id (1) and variant count (1), and each variant as graphic id
     * (1), three 4-byte volumes, unit type (1), name length (1) and name, that is 15 bytes plus
     * its name.
     */
    private static MenuDetailsDeviceResponse createMenuDetailsDeviceResponse(BluetoothGattCharacteristic characteristic, String apiVersion){
        MenuDetailsDeviceResponse menuDetailsDeviceResponse = new MenuDetailsDeviceResponse();

        byte[] data = characteristic.getValue();
        int index = 0;
        int menuDetailsUid = Conv.toInt8(data, index++);
        int menuItemId = Conv.toInt8(data, index++);
        int graphicId = Conv.toInt8(data, index++);


        int min;
        int nominal;
        int max;
        // The same version rule as for menu prices: above 1 the RewersOrder reader is used. Both
        // paths consume 12 bytes, so the layout offsets do not depend on the version.
        if (Integer.parseInt(apiVersion) > 1){
            min = Conv.toInt32RewersOrder(data, index);
            index+=4;
            nominal = Conv.toInt32RewersOrder(data, index);
            index+=4;
            max = Conv.toInt32RewersOrder(data, index);
            index+=4;
        }else {
            min = Conv.toInt32(data, index);
            index+=4;
            nominal = Conv.toInt32(data, index);
            index+=4;
            max = Conv.toInt32(data, index);
            index+=4;
        }
        int cupTypeId = Conv.toInt8(data, index++);
        int nIngredients =Conv.toInt8(data, index++);

        // The menu name read here becomes both the custom name and the menu item's name.
        int nameLen = Conv.toInt8(data, index++);//Nazwa Menu
        checkRange(data, index, nameLen);
        String drinkName = Conv.toString(data, index, nameLen);
        index += nameLen;

        menuDetailsDeviceResponse.setCustomName(drinkName);
        menuDetailsDeviceResponse.setDatabaseId(menuItemId);

        MenuItem mi = new MenuItem();
        menuDetailsDeviceResponse.setMenuItem(mi);
        mi.setId(menuItemId);
        mi.setName(drinkName);
        mi.setGraphicId(graphicId);
        mi.setMaximum(max);
        mi.setMinimum(min);
        mi.setNominal(nominal);
        // The raw cup type byte is passed on as-is.
        mi.setCanMakeMultipleCups(cupTypeId);

        List<Ingredient> ingredients = new ArrayList<Ingredient>();
        mi.setIngredients(ingredients);
        for (int i=0; i<nIngredients; i++){
            Ingredient ingredient = new Ingredient();
            ingredients.add(ingredient);
            int ingredientId = Conv.toInt8(data, index++);
            int nInstances = Conv.toInt8(data, index++);

            ingredient.setId(ingredientId);
            // Variant ids are their positions starting at 0, so this preselects the first variant
            // read for the ingredient.
            ingredient.setSelectedVariantId(0);
            List<Variant> variants = new ArrayList<Variant>();
            ingredient.setVariants(variants);
            for (int j = 0; j<nInstances; j++){
                Variant variant = new Variant();
                variants.add(variant);
                int graphicVariantId = Conv.toInt8(data, index++);

                float minVolume;
                float nominalVolume;
                float maxVolume;
                if (Integer.parseInt(apiVersion) > 1){
                    // The int results are widened to float and later divided by 100, so a raw 2500
                    // becomes a volume of 25.0.
                    minVolume = Conv.toInt32RewersOrder(data, index);
                    index+=4;
                    nominalVolume = Conv.toInt32RewersOrder(data, index);
                    index+=4;
                    maxVolume= Conv.toInt32RewersOrder(data, index);
                    index+=4;
                }else {
                    minVolume = Conv.toInt32(data, index);
                    index+=4;
                    nominalVolume = Conv.toInt32(data, index);
                    index+=4;
                    maxVolume= Conv.toInt32(data, index);
                    index+=4;
                }

                int unitTypeId = Conv.toInt8(data, index++);
                int variantNameLen = Conv.toInt8(data, index++);
                checkRange(data, index, variantNameLen);
                String name = Conv.toString(data, index, variantNameLen);
                index+=variantNameLen;
                // The id is the variant's position within its ingredient, not a value read from
                // the data.
                variant.setId(j);
                variant.setName(name);
                variant.setMaximum(maxVolume/100f);
                variant.setMinimum(minVolume/100f);
                variant.setNominal(nominalVolume/100f);
                // The unit byte is mapped through unit2Str, so an unknown unit becomes an empty
                // string.
                variant.setUnit(unit2Str(unitTypeId));
                variant.setGraphicId(graphicVariantId);

            }
        }
        return menuDetailsDeviceResponse;
    }



    /**
     * Layout relative to index: the byte at index is skipped, then machine available (+1), system
     * status (+2), error (+3), order id (+4 to +7), message length (+8), a second length (+9), and
     * the message from +10. checkRange makes a message that runs past the data throw. It returns
     * index plus the message length, for example 7 for index 1 and a 6-byte message.
     */
    private static int initMenuStatus(MenuStatus menuStatus, byte [] data, int index){
        // the first byte at index is skipped
        menuStatus.setMachineAvailable(Conv.toInt8(data, index + 1));
        menuStatus.setSystemStatus(Conv.toInt8(data, index + 2));
        menuStatus.setError(Conv.toInt8(data, index + 3));
        menuStatus.setOrderId(Conv.toInt32(data, index + 4));
        int brewMessageLen = Conv.toInt8(data, index + 8);
        int tkotdLen = Conv.toInt8(data, index + 9);
        checkRange(data, index + 10, brewMessageLen);
        String str = Conv.toString(data, index + 10, brewMessageLen);
        return index + brewMessageLen;
    }
    /**
     * Always reads byte 0 whatever the caller's offset, and returns the number of bytes consumed.
     */
    public static int initBrewStatus(BrewStatus brewStatus, byte[] data){
        brewStatus.setBrewStatus(Conv.toInt8(data, 0));
        return 1;//only 1 byte
    }

    /**
     * Returns the bytes consumed: 7 plus the name length, for example 11 for a 4-byte name.
     */
    private static int initTemperatures(Temperatures temperatures, byte [] data, int index){
        // i walks forward from index; the difference at the end is the consumed length.
        int i= index;
        temperatures.setStatus(Conv.toInt8(data, i++));
        // The 4-byte value is scaled by 1/100, so a raw 2150 gives 21.5.
        temperatures.setTemperature(Conv.toInt32(data, i)/100f);
        i+=4;
        // This byte is read only to advance past it; its value is discarded.
        Conv.toInt8(data, i++);
        int imLen = Conv.toInt8(data, i++);
        checkRange(data, i, imLen);
        temperatures.setName(Conv.toString(data, i, imLen));
        i+=imLen;

        return i-index;
    }

    private static void checkRange(byte[] data, int index, int len){
        // Written as index > data.length - len instead of index + len > data.length so that a
        // large len cannot overflow the sum. For example, with 10 bytes, index 8 and len 3, 8 > 7
        // throws; a zero-length string at the very end passes.
        if (index < 0 || len < 0 || index > data.length - len){
            throw new IndexOutOfBoundsException("index " + index + ", length " + len + ", size " + data.length);
        }
    }

    /**
     * Wraps the raw bytes without decoding them.
     */
    private static SfwuRawResponse createSfwuRawResponse(BluetoothGattCharacteristic characteristic){
        byte[] data = characteristic.getValue();
        return new SfwuRawResponse(data);
    }

    /**
     * Maps a unit code to the string at that position in the table. Negative or too-large codes
     * return an empty string, and some in-range positions are also empty, so an empty result does
     * not show that the code was out of range.
     */
    public static String unit2Str(int unit){
        String[] units = new String[]{
            "", "m", "kg", "s", "A", "K", "", "", "g", "ml", "cl", "C", "", ""
        };
        if(unit >= 0 && unit < units.length) return units[unit];
        return "";
    }





}
