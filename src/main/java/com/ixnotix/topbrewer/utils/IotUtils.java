/*
 * Detects IoT-style devices: true when the system reports the embedded feature on Android O or
 * later, or when the current UI mode type is appliance.
 */
package com.ixnotix.topbrewer.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;

public class IotUtils {
    private IotUtils() {
    }

    public static boolean isIoTDevice(@NonNull final Context context) {
        return isEmbeddedDevice(context) || getUiModeType(context) == Configuration.UI_MODE_TYPE_APPLIANCE;
    }

    private static boolean isEmbeddedDevice(@NonNull final Context context) {
        // Older versions short-circuit to false before the feature query runs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_EMBEDDED);
    }

    private static int getUiModeType(@NonNull final Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode service yields UNDEFINED, so the appliance test fails instead of
        // throwing.
        return uiModeManager != null ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;
    }
}
