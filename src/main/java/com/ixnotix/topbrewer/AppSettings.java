package com.ixnotix.topbrewer;

public class AppSettings
{
    // Used for Debugging
    public static boolean DEBUGGING;

    // Release build
    static final int BUILD_RELEASE = 2;

    // Debug build
    static final int BUILD_DEBUG = 1;

    // The current build mode
    private static final int CURRENT_BUILD = BuildConstants.BUILD_TYPE;

	// Short name of the application
    public static final String LOG_TAG = "TopBrewer";
    
    // Database related
    public static final String DATABASE_NAME = "topbrewer";
    public static final int DATABASE_VERSION = 8;

    // Enable saving messages to file
    public static final boolean FILE_LOGGING = Boolean.valueOf("true");

    public static final boolean USE_TEXT_TO_SPEECH = Boolean.valueOf("false");
    
    /**
     * Copied from the generated build config, so it is fixed per build variant.
     */
    public static final boolean ENABLE_SFWU_FIRMWARE_UPDATE = BuildConfig.SFWU_FIRMWARE_UPDATE_ENABLED;

    public static void initialize()
    {
        // CustomApplication.onCreate calls this, so debugging starts off in every new process
        // whatever the field held before.
        DEBUGGING = false;
    }

}
