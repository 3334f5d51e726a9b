/*
 * The start: runs the app under Robolectric the way Android runs it (the manifest's Application,
 * then its launcher activity), with the stand-in machines in range and Bluetooth, location and the
 * runtime permissions on. AndroidHost plays the system's part and no more. Each screen that opens is
 * saved as a PNG under target/start/ and the texts it shows are printed.
 *
 * Run with: mvn test -Dtest=AppStart   (-Dstart.seconds=N to run longer than 20 s)
 */
package com.ixnotix.topbrewer.start;

import android.app.Activity;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.BleMachine;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	// Screenshots go to target/start unless the start.folder system property names another folder.
	private final File folder = new File(System.getProperty("start.folder", "target/start"));
	// Counts the screens shown, giving each PNG a two-digit order prefix such as 01-.
	private int shots;

	@Test
	public void start() throws IOException {
		ClassicMachine.inRange("TopBrewer 1|A1B2");
		AndroidHost host = new AndroidHost();
		new BleMachine("TopBrewer LE|C3D4", 2);
		long seconds = Long.getLong("start.seconds", 20);

		Activity shown = host.launch();
		show(host, shown);
		// Advances the app in half-second slices. A new front activity gets an extra 500 ms to lay
		// out and draw before its screenshot, so the run can last longer than the set seconds.
		for (long ms = 0; ms < seconds * 1000; ms += 500) {
			host.run(500);
			if (host.current() != shown) {
				shown = host.current();
				host.run(500);
				show(host, shown);
			}
		}
		// The screen showing when time runs out is always saved, even if it was already saved.
		show(host, host.current());
	}

	private void show(AndroidHost host, Activity activity) throws IOException {
		String name = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
		File png = host.screenshot(new File(folder, name));
		List<String> texts = host.texts();
		System.out.println("== screen " + activity.getClass().getSimpleName() + " (" + png + ")");
		for (String text : texts) {
			System.out.println("   " + text);
		}
	}
}
