/*
 * Relative request paths; none begins with a slash, so the caller adds the base and the separator.
 */
package com.ixnotix.topbrewer.constants;

public class RequestPaths {

    public static final String PATH_MENU = "menu";
    /**
     * Format pattern: String.format(PATH_MENU_DETAILS, 4) gives menu/4.
     */
    public static final String PATH_MENU_DETAILS = PATH_MENU + "/%s";
    public static final String PATH_STATUS_MENU = "menu_status";
    public static final String PATH_ORDER = "orders";
    public static final String PATH_RESET = "reset";
    public static final String PATH_CLEAN = "clean";    
    
    public static final String PATH_TEMPERATURES = "temperatures";
    public static final String PATH_BREW_STATUS = "brew_status";    
}
