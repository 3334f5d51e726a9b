/*
 * Machine state codes from 0 to 5, each a distinct int, so callers can compare them with == or
 * switch on them.
 */
package com.ixnotix.topbrewer.constants;

public class SystemStates {

    public static final int STATE_SYSTEM_STANDBY      = 0;
    public static final int STATE_SYSTEM_IDLE         = 1;
    public static final int STATE_SYSTEM_BREWING      = 2;
    public static final int STATE_SYSTEM_ERROR        = 3;
    public static final int STATE_SYSTEM_WARMING_UP   = 4;
    public static final int STATE_SYSTEM_POSTBREW     = 5;
}
