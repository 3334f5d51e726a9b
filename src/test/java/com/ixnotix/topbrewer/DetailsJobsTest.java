package com.ixnotix.topbrewer;

import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
public class DetailsJobsTest {

	@Test
	public void scratch() {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		AndroidHost host = new AndroidHost();
		host.launch();
		host.runUntil(() -> host.texts().size() > 4, 15000);
		System.out.println("SCR1 " + host.current() + " " + host.texts());
		host.tap("TopBrewer 1|A1B2");
		host.run(3000);
		System.out.println("SCR2 " + host.current() + " " + host.texts());
		host.tap("Espresso");
		host.run(2000);
		System.out.println("SCR3 " + host.current() + " " + host.texts());
		System.out.println("RECV " + machine.received());
	}
}
