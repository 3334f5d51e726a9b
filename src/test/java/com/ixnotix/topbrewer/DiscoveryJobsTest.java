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
public class DiscoveryJobsTest {

	@Test
	public void explore() throws Exception {
		ClassicMachine.inRange("TopBrewer 1|A1B2");
		AndroidHost host = new AndroidHost();
		host.launch();
		System.out.println("T0 " + host.texts());
		host.run(1000);
		System.out.println("T1 " + host.texts());
		host.runUntil(() -> host.find("TopBrewer 1") != null, 15000);
		System.out.println("T2 " + host.texts());
		host.screenshot(new java.io.File("/tmp/jobs5/disc.png"));
	}
}
