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
public class MenuJobsTest {

	@Test
	public void explore() {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		AndroidHost host = new AndroidHost();
		host.launch();
		host.runUntil(() -> host.find("TopBrewer 1") != null, 10000);
		System.out.println("DISC " + host.texts());
		host.tapRow("TopBrewer 1");
		host.runUntil(() -> host.current() instanceof FragmentActivity_, 10000);
		System.out.println("CUR " + host.current());
		host.run(3000);
		System.out.println("MAIN " + host.texts());
		System.out.println("RECV " + machine.received());
		host.run(20000);
		System.out.println("MAIN2 " + host.texts());
		System.out.println("RECV2 " + machine.received());
	}
}
