package com.ixnotix.topbrewer;

import java.util.Date;

/**
 * Build-time constants of this build.
 */
public final class BuildConfig {
    /**
     * Off: the app has no crash-report secret (CustomApplication passes a placeholder), so the
     * crash service is not started.
     */
    public static final boolean CRASH_REPORTS_ENABLED = false;

    /**
     * On: relaying the machine's SFWU packets to the firmware server is one of the app's jobs.
     */
    public static final boolean SFWU_FIRMWARE_UPDATE_ENABLED = true;

    /**
     * When this build was made (2026-12-16 01:26:14 UTC).
     */
    public static final Date CONFIG_BUILD_TIMESTAMP = new Date(1797384374376L);
}
