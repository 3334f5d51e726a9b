package com.ixnotix.topbrewer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.requests.MenuDeviceRequest;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.ClockShadow;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The protocol a classic link speaks: SFWU when the machine sends a NOP soon after linking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class BtAdapterTest {

	private final BtAdapter adapter = new BtAdapter();

	/** Links to the machine as the discovery screen does and asks for the menu from another thread. */
	private void askForMenu(ClassicMachine machine) {
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
		adapter.initialize(new Handler(Looper.getMainLooper()));
		adapter.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(machine.getAddress()));
		assertTrue(within(5000, adapter::isConnected));
		new Thread(() -> adapter.send(new MenuDeviceRequest())).start();
		assertTrue(machine.received().toString(), within(5000, () -> machine.received().contains("GET menu")));
	}

	/** Lets the app's clock go on with real time until cond holds or ms have gone. */
	private static boolean within(long ms, BooleanSupplier cond) {
		for (long waited = 0; waited < ms && !cond.getAsBoolean(); waited += 10) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return cond.getAsBoolean();
	}

	@After
	public void hangUp() {
		adapter.disconnect();
	}

	@Test
	public void nopAfterLinkingSwitchesToSfwu() {
		askForMenu(ClassicMachine.inRange("TopBrewer 1|A1B2").speakSfwu());
		assertEquals(CustomApplication.ProtocolType.SFWU_PROTOCOL, CustomApplication.getProtocolType());
	}

	@Test
	public void silenceAfterLinkingKeepsXml() {
		askForMenu(ClassicMachine.inRange("TopBrewer 1|A1B2"));
		assertEquals(CustomApplication.ProtocolType.XML_PROTOCOL, CustomApplication.getProtocolType());
	}
}
