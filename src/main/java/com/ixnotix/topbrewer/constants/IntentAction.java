/*
 * Shared strings and codes for Android intents: action names built by formatting TEMPLATE, extra
 * keys, and one activity request code. Senders and receivers must use the same constant for an
 * action or an extra to match.
 */
package com.ixnotix.topbrewer.constants;

public class IntentAction {

    private static final int BASE = 1337;

    /**
     * Evaluates to 1338; an activity result handler must compare against this same constant.
     */
    public static final int BREW_ACTIVITY_REQUEST_CODE = BASE + 1;

    /**
     * Each action below expands to the full package-qualified string. For example, RESPONSE_MENU
     * becomes com.ixnotix.topbrewer.intent.action.RESPONSE_MENU. Sender and receiver must use the
     * same constant for the action to match.
     */
    private static final String TEMPLATE = "com.ixnotix.topbrewer.intent.action.%s";

    /**
     * These values are computed when the class initialises, so they are not compile-time constants
     * and cannot be case labels in a switch; compare them with equals.
     */
    public static final String RESPONSE_TEMPERATURES              = String.format(TEMPLATE, "RESPONSE_TEMPERATURES");
    public static final String RESPONSE_BREWING_STATUS            = String.format(TEMPLATE, "RESPONSE_BREWING_STATUS");
    public static final String RESPONSE_CLEAN                     = String.format(TEMPLATE, "RESPONSE_CLEAN");
    public static final String RESPONSE_DRINKS_AVAILABILITY       = String.format(TEMPLATE, "RESPONSE_DRINKS_AVAILABILITY");
    public static final String RESPONSE_MENU                      = String.format(TEMPLATE, "RESPONSE_MENU");
    public static final String RESPONSE_MENU_DETAILS              = String.format(TEMPLATE, "RESPONSE_MENU_DETAILS");
    public static final String RESPONSE_MOBILE_PAYMENT_SYSTEMS    = String.format(TEMPLATE, "RESPONSE_MOBILE_PAYMENT_SYSTEMS");
    public static final String RESPONSE_ORDER                     = String.format(TEMPLATE, "RESPONSE_ORDER");
    public static final String RESPONSE_RESET                     = String.format(TEMPLATE, "RESPONSE_RESET");
    public static final String RESPONSE_SESSION                   = String.format(TEMPLATE, "RESPONSE_SESSION");
    public static final String RESPONSE_RAW_SFWU                  = String.format(TEMPLATE, "RESPONSE_RAW_SFWU");
    
    public static final String RESPONSE_CMD_ROUTABLE              = String.format(TEMPLATE, "RESPONSE_CMD_ROUTABLE");
    
    public static final String BLUETOOTH_NOT_ENABLED              = String.format(TEMPLATE, "BLUETOOTH_NOT_ENABLED");
    public static final String BLUETOOTH_NOT_SUPPORTED            = String.format(TEMPLATE, "BLUETOOTH_NOT_SUPPORTED");
    public static final String BLUETOOTH_PAIRING_FAILED           = String.format(TEMPLATE, "BLUETOOTH_PAIRING_FAILED");
    public static final String BLUETOOTH_DEVICE_CONNECTED         = String.format(TEMPLATE, "BLUETOOTH_DEVICE_CONNECTED");
    public static final String BLUETOOTH_CONNECT_FAILED           = String.format(TEMPLATE, "BLUETOOTH_CONNECT_FAILED");
    public static final String BLUETOOTH_DEVICE_DISCONNECTED      = String.format(TEMPLATE, "BLUETOOTH_DEVICE_DISCONNECTED");
    public static final String BLUETOOTH_LE_NOT_SUPPORTED         = String.format(TEMPLATE, "BLUETOOTH_LE_NOT_SUPPORTED");
    
    /**
     * Extra keys are plain strings that do not go through TEMPLATE, and only some of them have a
     * leading underscore, so copy the constant rather than retyping its spelling.
     */
    public static final String INTENT_EXTRA_RESPONSE = "DEVICE_RESPONSE";
    public static final String INTENT_EXTRA_ORDER = "ORDER";
    public static final String INTENT_EXTRA_RAW_BYTES = "_raw_bytes";
    public static final String INTENT_EXTRA_SESSION_CMD = "_session_cmd";
    public static final String INTENT_EXTRA_DRINK_NAME = "_drinkName";
    public static final String INTENT_EXTRA_IMAGE_NAME = "_imageName";
    public static final String INTENT_EXTRA_MENU_ID  = "_menuId";
    public static final String INTENT_EXTRA_MENU_UNIQUE_IDENTIFIER  = "_uniqueIdentifier";
    
    /**
     * Written out in full rather than built through TEMPLATE, which makes it the only action here
     * that is a compile-time constant and can be a switch case label.
     */
    public static final String DEVICE_STATUS_TIMER = "com.ixnotix.topbrewer.intent.action.DEVICE_STATUS_TIMER";
    /**
     * Although it sits next to the timer action, this is a plain key string and is not
     * package-qualified.
     */
    public static final String INTENT_TIMER_STATUS = "DEVICE_STATUS_TIMER_PAUSED";
    
    public static final String INTENT_EXTRA_IDEVICE_RESPONSE = "INTENT_EXTRA_IDEVICE_RESPONSE";
    
}
