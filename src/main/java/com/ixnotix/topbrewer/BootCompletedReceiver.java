/*
 * For IoT devices only, this receiver makes sure the IoTLauncher activity component is enabled and
 * started once. It enables and launches the component when it is disabled or still in its default
 * state. Otherwise it only logs the current setting.
 */
package com.ixnotix.topbrewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixnotix.topbrewer.utils.IotUtils;
import com.ixnotix.topbrewer.utils.Logger;

public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (IotUtils.isIoTDevice(context)) {
			Logger.debug(TAG, "Starting on board=" + Build.BOARD + ", manufacturer=" + Build.MANUFACTURER);

			ComponentName component = new ComponentName(context, "com.ixnotix.topbrewer.IoTLauncher");
			int setting = context.getPackageManager().getComponentEnabledSetting(component);
			// The DEFAULT state counts as off, so the first boot after install enables and starts
			// the launcher. After that the setting reads ENABLED, and later boots go to the else
			// branch and start nothing.
			if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				Logger.debug(TAG, "Enabling IoT component");
				context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
				// activity.
				context.startActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(component));
			} else {
				Logger.debug(TAG, "Setting is = " + setting);
			}
		}
	}
}
