/*
 * Runs RetryTimer on Robolectric's paused main looper, moving virtual time forward with idleFor so
 * runs can be counted at exact millisecond boundaries. The action counts runs, and the criteria
 * return missing, which tests switch off to end the retries.
 */
package com.ixnotix.topbrewer.entities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** RetryTimer, with which the menu tab asks for the menu again until it arrives. */
@RunWith(RobolectricTestRunner.class)
public class RetryTimerTest {

	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private final RetryTimer timer = new RetryTimer();
	private int runs;
	private boolean missing = true;

	private void after(long millis, int expectedRuns) {
		main.idleFor(Duration.ofMillis(millis));
		assertEquals(expectedRuns, runs);
	}

	@Test
	public void runsEveryIntervalUntilTheCriteriaNoLongerHold() {
		timer.init(new Handler(Looper.getMainLooper()), () -> runs++, () -> missing);
		timer.start(2000);

		// Nothing runs before the first interval ends: 0 runs at 1999 ms and the first at 2000 ms.
		after(1999, 0);
		after(1, 1);
		after(2000, 2);
		missing = false;
		// Once missing is false, the run already scheduled for 6000 ms still fires (3 runs), but
		// no further run is scheduled after it.
		after(2000, 3);
		after(10000, 3);
	}

	@Test
	public void stopCancelsTheNextRun() {
		timer.init(new Handler(Looper.getMainLooper()), () -> runs++, () -> missing);
		timer.start(2000);
		after(2000, 1);

		// stop drops the pending run, so the count stays at 1 for the next 10 s.
		timer.stop();
		after(10000, 1);
	}
}
