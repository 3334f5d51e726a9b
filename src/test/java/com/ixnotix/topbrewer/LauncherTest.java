/*
 * Launching the app with no machine in range must open the discovery screen, and that screen must
 * show its text saying it is searching for machines.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
public class LauncherTest {

	private AndroidHost host;


	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void launcherOpensDiscoverySearching() {
		host = new AndroidHost();
		host.launch();
		assertTrue(host.current() instanceof DiscoveryActivity_);
		// The message argument prints every visible text if the searching string is missing.
		assertTrue(host.texts().toString(), host.texts().contains(host.current().getString(R.string.discovery_searching_for_topbrewers)));
	}
}
