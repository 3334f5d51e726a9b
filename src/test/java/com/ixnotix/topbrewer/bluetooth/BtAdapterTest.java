package com.ixnotix.topbrewer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
		adapter.connect(device(machine));
		assertTrue(within(5000, adapter::isConnected));
		new Thread(() -> adapter.send(new MenuDeviceRequest())).start();
		assertTrue(machine.received().toString(), within(5000, () -> machine.received().contains("GET menu")));
	}

	private static BluetoothDevice device(ClassicMachine machine) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(machine.getAddress());
	}

	/** Bytes the machine's end of the link sends on its own, outside what the stand-in says. */
	private void arrive(String text) throws IOException {
		BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "_connectedThread"), "mmSocket");
		OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
		feeder.write(text.getBytes(StandardCharsets.UTF_8));
		feeder.flush();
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

	@Test
	public void secondConnectWhileFirstIsPendingKeepsTheSecond() {
		ClassicMachine first = ClassicMachine.inRange("TopBrewer 1|A1B2");
		ClassicMachine second = ClassicMachine.inRange("TopBrewer 2|C3D4");
		synchronized (first) {
			// the first machine answers the page under its own lock, so that attempt waits
			adapter.connect(device(first));
			adapter.connect(device(second));
			assertTrue(within(5000, second::isLinked));
		}
		assertFalse(within(1000, () -> !second.isLinked()));
	}

	@Test
	public void sendWithoutLinkReturns() {
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
		adapter.initialize(new Handler(Looper.getMainLooper()));
		Thread sender = new Thread(() -> adapter.send(new MenuDeviceRequest()));
		sender.setDaemon(true);
		sender.start();
		assertTrue(within(2000, () -> !sender.isAlive()));
	}

	@Test
	public void fewBytesAfterLinkingStillSettleOnXml() throws IOException {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
		adapter.initialize(new Handler(Looper.getMainLooper()));
		adapter.connect(device(machine));
		assertTrue(within(5000, adapter::isConnected));
		arrive("READY\r\n");
		Thread sender = new Thread(() -> adapter.send(new MenuDeviceRequest()));
		sender.setDaemon(true);
		sender.start();
		assertTrue(within(5000, () -> machine.received().contains("GET menu")));
	}

	@Test
	public void linkDroppedInTheMiddleOfAReplyIsReported() throws IOException {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		machine.leaveUnanswered("GET menu", 1);
		askForMenu(machine);
		arrive("<response><headers>");
		machine.dropLink();
		assertTrue(within(2000, () -> !adapter.isConnected()));
	}

	@Test
	public void connectWithBluetoothOffFails() {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		adapter.connect(device(machine));
		assertTrue(within(2000, () -> adapter.getState() == 0));
	}

	@Test
	public void xmlBeforeAnyHandlerLeavesTheReaderRunning() throws IOException {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
		adapter.connect(device(machine));
		assertTrue(within(5000, () -> ReflectionHelpers.<Boolean>getField(adapter, "protocolNegotiated")));
		Thread reader = ReflectionHelpers.getField(adapter, "_connectedThread");
		arrive("<response><headers><status>200</status></headers></response>\u0004");
		assertFalse(within(1000, () -> !reader.isAlive()));
	}
}
