/*
 * Checks what the boot-completed broadcast does on an embedded device and on a phone, by sending
 * it and letting AndroidHost run. On an embedded device the IoTLauncher component, named by its
 * class name, is enabled and started just once; on a phone its setting stays untouched and nothing
 * starts.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
public class BootJobsTest {

	private AndroidHost host;


	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName iotLauncher = new ComponentName(app, "com.ixnotix.topbrewer.IoTLauncher");

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void bootOnIotDeviceEnablesAndStartsIotLauncherOnce() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_EMBEDDED, true);
		host = new AndroidHost();

		boot(host);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(iotLauncher));
		Activity started = host.current();
		assertTrue(started instanceof DiscoveryActivity_);
		// The activity was started through the launcher component.
		assertEquals(iotLauncher, started.getIntent().getComponent());

		// a later boot finds the launcher enabled and leaves it as it is
		boot(host);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(iotLauncher));
		// Same activity object: the second boot started nothing new.
		assertSame(started, host.current());
	}

	@Test
	public void bootOnPhoneDoesNothing() {
		host = new AndroidHost();

		boot(host);

		// DEFAULT means the component's setting was never changed.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(iotLauncher));
		assertNull(host.current());
	}

	private void boot(AndroidHost host) {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Gives the receiver 200 milliseconds of host time to enable and start the launcher.
		host.run(200);
	}
}
