/*
 * Stand-in for SystemClock.sleep as a phone runs it. Robolectric's paused clock makes sleep move
 * the app's clock forward at once, so a background thread that sleeps while it waits (for a reply,
 * for a protocol) waits no time at all. Here a background thread sleeps until the app's clock, as
 * AndroidHost moves it, has gone on by the time asked; the main thread keeps Robolectric's sleep.
 * Tests that run the app list it in @Config(shadows = ...).
 */
package com.ixnotix.topbrewer.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ClockShadow extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.getMainLooper().isCurrentThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		long until = SystemClock.uptimeMillis() + millis;
		boolean interrupted = false;
		// Unlike a phone, where uptime runs on its own, this returns only once something moves
		// Robolectric's paused clock past until.
		while (SystemClock.uptimeMillis() < until) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// as on a phone, sleep goes on and the interrupt is kept for the caller
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
