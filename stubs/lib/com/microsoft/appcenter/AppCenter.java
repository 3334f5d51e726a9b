// Stand-in for com.microsoft.appcenter.AppCenter (App Center SDK, not served by any registry).
// Crash reporting is a service that is not rebuilt: starting it does nothing.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {

    private AppCenter() {
    }

    /**
     * Would start the given services with the app secret; no service is started here.
     */
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
