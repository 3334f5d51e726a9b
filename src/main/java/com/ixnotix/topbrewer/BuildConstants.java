package com.ixnotix.topbrewer;

/**
 * Helper class to store the BUILD_TYPE as constant.
 */
class BuildConstants {
    /**
     * Read into AppSettings.CURRENT_BUILD; 2 equals AppSettings.BUILD_RELEASE.
     */
    public static final int BUILD_TYPE = 2;
}
