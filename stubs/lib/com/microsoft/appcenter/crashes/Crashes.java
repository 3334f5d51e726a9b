// Stand-in for com.microsoft.appcenter.crashes.Crashes (App Center SDK, not served by any
// registry): the crash reporting service the app names when starting AppCenter. Not rebuilt.
package com.microsoft.appcenter.crashes;

public final class Crashes {

    private Crashes() {
    }
}
