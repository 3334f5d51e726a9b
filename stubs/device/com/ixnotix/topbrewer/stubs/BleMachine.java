/*
 * Stand-in for a Bluetooth Low Energy coffee machine. It puts a BluetoothDevice in range of the
 * phone's scanner (ShadowBluetoothLeScanner) and, when the app opens GATT to it, serves its
 * services through ShadowBluetoothGatt. It sits between the shadow and the app's callback, as the
 * radio link does: it answers each read with a value computed from its state at that moment, takes
 * each write (session start and stop, SFWU-framed order, reset and clean) and answers it with a
 * GATT status, and sends notifications on the SFWU channel once the app has enabled them. Values
 * are laid out as the app's BLE response parser reads them; the API version decides the byte order
 * of prices and amounts (above 1, big-endian). A brew steps through its phases on the main
 * looper's clock.
 *
 * Use: with Bluetooth on (AndroidHost), create the machine before the app scans; the scanner
 * reports it on its next scan. Drive it with runOutOf/refill and sendCloudEvent; leave services out
 * with lacks before the app connects; read its state with the getters.
 */
package com.ixnotix.topbrewer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class BleMachine {

	/** Ingredient ids, as the drink details report them. */
	public static final int COFFEE = 1;
	public static final int WATER = 2;
	public static final int MILK = 3;

	/** How long each brew phase, and a cleaning, lasts on the looper's clock. */
	public static final long PHASE_MS = 6000;
	public static final long CLEAN_MS = 20000;

	private static final String BASE = "C0FFEE00-2624-46FF-9311-4D7083160";
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int ORDER_CMD = 196;
	private static final int RESET_CMD = 192;
	private static final int CLEAN_CMD = 199;
	// SFWU channel 4 carries events for the cloud; the command is the machine's own number for a
	// report.
	private static final int CLOUD_CHANNEL = 4;
	private static final int REPORT_CMD = 1;
	// one notification carries at most 20 bytes, the payload at the default ATT MTU
	private static final int NOTIFY_SIZE = 20;
	private static final int FIRST_FREE = 1;

	// ingredient id -> name, unit code (8 g, 9 ml) and icon number
	private static final String[] INGREDIENT_NAMES = {"", "coffee", "water", "milk"};
	private static final int[] INGREDIENT_UNITS = {0, 8, 9, 9};
	private static final int[] INGREDIENT_ICONS = {0, 1, 2, 3};

	private static final Drink[] DRINKS = {
			new Drink(1, 4, 180, "Espresso", 30, 40, 60, new int[][]{
					{COFFEE, 700, 900, 1100}, {WATER, 3000, 4000, 6000}}),
			new Drink(2, 2, 280, "Cappuccino", 150, 180, 220, new int[][]{
					{COFFEE, 700, 900, 1100}, {WATER, 3000, 4000, 5000}, {MILK, 8000, 10000, 14000}}),
			new Drink(3, 3, 220, "Coffee", 150, 200, 300, new int[][]{
					{COFFEE, 800, 1000, 1400}, {WATER, 15000, 20000, 30000}}),
			new Drink(4, 10, 50, "Hot water", 100, 200, 300, new int[][]{
					{WATER, 10000, 20000, 30000}}),
	};

	private static int count;

	private final String name;
	private final int apiVersion;
	private final BluetoothDevice device;
	private final Handler clock = new Handler(Looper.getMainLooper());
	private final List<BluetoothGattService> services = new ArrayList<>();
	private final BluetoothGattCharacteristic sfwuChannel;

	private final Set<Integer> emptyIngredients = new HashSet<>();
	private boolean sessionOpen;
	private Drink brewing;
	private int[] phases;
	private int phaseIndex;
	private boolean cleaning;
	private int orderId;
	private int brews;
	private int resets;

	private final Runnable stepper = this::step;
	private final Runnable cleaned = () -> cleaning = false;

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying;

	/** A machine in range of the phone's scanner; Bluetooth must be on (AndroidHost does that). */
	public BleMachine(String name, int apiVersion) {
		this.name = name;
		this.apiVersion = apiVersion;
		String address = String.format(Locale.ROOT, "C0:FF:EE:00:00:%02X", ++count);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);

		BluetoothGattService base = service(BASE + "000");
		readable(base, BASE + "001");
		BluetoothGattService menu = service(BASE + "100");
		readable(menu, BASE + "201");
		for (Drink drink : DRINKS) {
			readable(menu, BASE + String.format(Locale.ROOT, "1%02d", drink.id));
		}
		BluetoothGattService machine = service(BASE + "300");
		readable(machine, BASE + "303");
		sfwuChannel = characteristic(machine, BASE + "330",
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		sfwuChannel.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService status = service(BASE + "400");
		readable(status, BASE + "401");
		readable(status, BASE + "403");
		BluetoothGattService order = service(BASE + "500");
		characteristic(order, BASE + "501", BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(order, BASE + "503", BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattService information = service("0000180A-0000-1000-8000-00805F9B34FB");
		readable(information, "00002A25-0000-1000-8000-00805F9B34FB");

		shadowOf(adapter.getBluetoothLeScanner())
				.addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
	}

	/** The ingredient runs out: drinks that need it are reported unavailable and refused. */
	public void runOutOf(int ingredient) {
		emptyIngredients.add(ingredient);
	}

	public void refill(int ingredient) {
		emptyIngredients.remove(ingredient);
	}

	/** The machine does not offer this service (a UUID as the app's constants spell it). */
	public void lacks(String service) {
		services.removeIf(s -> s.getUuid().toString().equalsIgnoreCase(service));
	}

	/** A cloud event on the SFWU channel; of its packet only the first bytes given arrive. */
	public void sendCloudEvent(String json, int arriving) {
		report(json, arriving);
	}

	/** The drink being brewed, or null. */
	public String getBrewing() {
		return brewing == null ? null : brewing.name;
	}

	public boolean isSessionOpen() {
		return sessionOpen;
	}

	public boolean isCleaning() {
		return cleaning;
	}

	public int getBrews() {
		return brews;
	}

	public int getResets() {
		return resets;
	}

	private BluetoothGattService service(String uuid) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
		int permissions = (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0
				? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE;
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, permissions);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	private void readable(BluetoothGattService service, String uuid) {
		BluetoothGattCharacteristic characteristic = characteristic(service, uuid, BluetoothGattCharacteristic.PROPERTY_READ);
		// The shadow hands a read on only when the characteristic holds a value.
		characteristic.setValue(read(characteristic));
	}

	/** The app opened GATT: the link comes up a moment later, as a radio's does. */
	private void connected(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
		}
		shadow.allowCharacteristicNotification(sfwuChannel);
		gatt = newGatt;
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Radio());
		notifying = false;
		sessionOpen = false;
		clock.post(() -> shadow.notifyConnection(device.getAddress()));
	}

	private boolean linked() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	private boolean busy() {
		return brewing != null || cleaning;
	}

	private boolean available(Drink drink) {
		for (int[] ingredient : drink.ingredients) {
			if (emptyIngredients.contains(ingredient[0])) {
				return false;
			}
		}
		return true;
	}

	private static Drink drink(int id) {
		for (Drink drink : DRINKS) {
			if (drink.id == id) {
				return drink;
			}
		}
		return null;
	}

	// ---- reads

	private byte[] read(BluetoothGattCharacteristic characteristic) {
		String uuid = characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
		if (uuid.equals(BASE + "001")) {
			return text(String.valueOf(apiVersion));
		} else if (uuid.equals(BASE + "201")) {
			return menu();
		} else if (uuid.startsWith(BASE + "1")) {
			return details(drink(Integer.parseInt(uuid.substring(uuid.length() - 2))));
		} else if (uuid.equals(BASE + "303")) {
			return text("{\"1\":\"" + merchantId() + "\",\"domain\":\"cloud.example\",\"FirstFree\":"
					+ Math.max(0, FIRST_FREE - brews) + "}");
		} else if (uuid.equals(BASE + "401")) {
			return brewStatus();
		} else if (uuid.equals(BASE + "403")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Drink drink : DRINKS) {
				// 5: the drink can't be made now
				out.write(available(drink) ? 0 : 5);
			}
			return out.toByteArray();
		} else {
			// the serial number: the machine's address
			return serial();
		}
	}

	private int systemStatus() {
		return busy() ? 2 : 1;
	}

	private String merchantId() {
		return "TB" + device.getAddress().replace(":", "");
	}

	private byte[] serial() {
		String[] parts = device.getAddress().split(":");
		byte[] serial = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			serial[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return serial;
	}

	/** Status, identifier length, item count, identifier, then per drink id, icon, price, name. */
	private byte[] menu() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] uid = text(merchantId());
		out.write(systemStatus());
		out.write(uid.length);
		out.write(DRINKS.length);
		out.writeBytes(uid);
		for (Drink drink : DRINKS) {
			out.write(drink.id);
			out.write(drink.icon);
			out.writeBytes(number(drink.price, 2));
			byte[] drinkName = text(drink.name);
			out.write(drinkName.length);
			out.writeBytes(drinkName);
		}
		return out.toByteArray();
	}

	/**
	 * Menu revision, id, icon, cup size (min, nominal, max ml), cup type, ingredient count, name;
	 * per ingredient its id and one variant: icon, amounts in hundredths, unit and name.
	 */
	private byte[] details(Drink drink) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(drink.id);
		out.write(drink.icon);
		out.writeBytes(number(drink.cupMin, 4));
		out.writeBytes(number(drink.cupNominal, 4));
		out.writeBytes(number(drink.cupMax, 4));
		out.write(0);
		out.write(drink.ingredients.length);
		byte[] drinkName = text(drink.name);
		out.write(drinkName.length);
		out.writeBytes(drinkName);
		for (int[] ingredient : drink.ingredients) {
			int id = ingredient[0];
			out.write(id);
			out.write(1);
			out.write(INGREDIENT_ICONS[id]);
			out.writeBytes(number(ingredient[1], 4));
			out.writeBytes(number(ingredient[2], 4));
			out.writeBytes(number(ingredient[3], 4));
			out.write(INGREDIENT_UNITS[id]);
			byte[] variantName = text(INGREDIENT_NAMES[id]);
			out.write(variantName.length);
			out.writeBytes(variantName);
		}
		return out.toByteArray();
	}

	/**
	 * Brew phase, a spare byte, machine available, system status, error, order id (low byte
	 * first), message length, a second length (0) and the message: the drink being brewed.
	 */
	private byte[] brewStatus() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] message = text(brewing == null ? "" : brewing.name);
		out.write(brewing == null ? 0 : phases[phaseIndex]);
		out.write(0);
		out.write(busy() ? 0 : 1);
		out.write(systemStatus());
		out.write(0);
		out.write(orderId);
		out.write(orderId >> 8);
		out.write(orderId >> 16);
		out.write(orderId >> 24);
		out.write(message.length);
		out.write(0);
		out.writeBytes(message);
		return out.toByteArray();
	}

	/** Above API version 1 numbers go high byte first, else low byte first. */
	private byte[] number(int value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			int shift = apiVersion > 1 ? 8 * (size - 1 - i) : 8 * i;
			bytes[i] = (byte) (value >> shift);
		}
		return bytes;
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// ---- writes

	private int write(BluetoothGattCharacteristic characteristic, byte[] value) {
		String uuid = characteristic.getUuid().toString().toUpperCase(Locale.ENGLISH);
		if (uuid.equals(BASE + "503")) {
			String command = new String(value, StandardCharsets.UTF_8);
			if (command.equals("start") && !busy()) {
				sessionOpen = true;
				return BluetoothGatt.GATT_SUCCESS;
			} else if (command.equals("stop")) {
				sessionOpen = false;
				return BluetoothGatt.GATT_SUCCESS;
			}
		} else if (uuid.equals(BASE + "501")) {
			return command(value);
		} else if (uuid.equals(BASE + "330")) {
			// SFWU packets relayed from the firmware server are taken; this machine has no update
			// to run.
			return BluetoothGatt.GATT_SUCCESS;
		}
		return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
	}

	/** One SFWU packet on the command channel: order, reset or clean. */
	private int command(byte[] packet) {
		if (packet.length < 16 || (packet[0] & 0xFF) != 0xAA || packet[2] != 1
				|| packet.length != 16 + int32(packet, 8) || int32(packet, packet.length - 4) != crc(packet, packet.length - 4)) {
			return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
		}
		int command = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
		byte[] data = Arrays.copyOfRange(packet, 12, packet.length - 4);
		if (command == RESET_CMD) {
			clock.removeCallbacks(stepper);
			clock.removeCallbacks(cleaned);
			brewing = null;
			cleaning = false;
			resets++;
			return BluetoothGatt.GATT_SUCCESS;
		} else if (command == CLEAN_CMD && !busy()) {
			cleaning = true;
			clock.postDelayed(cleaned, CLEAN_MS);
			return BluetoothGatt.GATT_SUCCESS;
		} else if (command == ORDER_CMD && sessionOpen && !busy() && (data[0] & 0x01) != 0) {
			// the mask byte, then the drink id; cups, cup size and ingredient amounts follow
			Drink drink = drink(data[1] & 0xFF);
			if (drink != null && available(drink)) {
				brew(drink);
				return BluetoothGatt.GATT_SUCCESS;
			}
		}
		return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
	}

	private void brew(Drink drink) {
		orderId++;
		brewing = drink;
		phases = drink.ingredients[0][0] == COFFEE
				// grinding, tamping, pre-infusing, infusing, ejecting
				? new int[]{1, 2, 3, 4, 5}
				// dispensing
				: new int[]{10};
		phaseIndex = 0;
		clock.postDelayed(stepper, PHASE_MS);
	}

	private void step() {
		if (phaseIndex + 1 < phases.length) {
			phaseIndex++;
			clock.postDelayed(stepper, PHASE_MS);
			return;
		}
		Drink done = brewing;
		brewing = null;
		brews++;
		report("{\"report\":{\"machine\":\"" + name + "\",\"order\":" + orderId + ",\"drink\":\"" + done.name
				+ "\",\"brews\":" + brews + "}}", Integer.MAX_VALUE);
	}

	// ---- notifications

	/**
	 * A cloud event on the SFWU channel, in notifications of at most 20 bytes; the packet's bytes
	 * past arriving are lost on the way.
	 */
	private void report(String json, int arriving) {
		if (!linked() || !notifying) {
			return;
		}
		byte[] packet = frame(CLOUD_CHANNEL, REPORT_CMD, text(json));
		int end = Math.min(packet.length, arriving);
		for (int i = 0; i < end; i += NOTIFY_SIZE) {
			byte[] chunk = Arrays.copyOfRange(packet, i, Math.min(end, i + NOTIFY_SIZE));
			clock.post(() -> {
				if (linked()) {
					// as the framework does: the value is stored, then the callback runs
					sfwuChannel.setValue(chunk);
					app.onCharacteristicChanged(gatt, sfwuChannel, chunk);
				}
			});
		}
	}

	/**
	 * 0xAA, header check (XOR of bytes 2 to 11), channel, version 1, command, 2 reserved bytes,
	 * payload length, payload, CRC-32 of all before it; numbers high byte first.
	 */
	private static byte[] frame(int channel, int command, byte[] data) {
		byte[] packet = new byte[16 + data.length];
		packet[0] = (byte) 0xAA;
		packet[2] = (byte) channel;
		packet[3] = 1;
		packet[4] = (byte) (command >> 8);
		packet[5] = (byte) command;
		putInt32(packet, 8, data.length);
		System.arraycopy(data, 0, packet, 12, data.length);
		for (int i = 2; i < 12; i++) {
			packet[1] ^= packet[i];
		}
		putInt32(packet, 12 + data.length, crc(packet, 12 + data.length));
		return packet;
	}

	private static int crc(byte[] bytes, int length) {
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, length);
		return (int) crc.getValue();
	}

	private static int int32(byte[] bytes, int index) {
		return ((bytes[index] & 0xFF) << 24) | ((bytes[index + 1] & 0xFF) << 16)
				| ((bytes[index + 2] & 0xFF) << 8) | (bytes[index + 3] & 0xFF);
	}

	private static void putInt32(byte[] bytes, int index, int value) {
		bytes[index] = (byte) (value >> 24);
		bytes[index + 1] = (byte) (value >> 16);
		bytes[index + 2] = (byte) (value >> 8);
		bytes[index + 3] = (byte) value;
	}

	/**
	 * The machine's end of the link: ShadowBluetoothGatt calls this in place of the app's callback,
	 * and it answers as the machine, then passes the result on to the app.
	 */
	private class Radio extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			if (!services.contains(characteristic.getService())) {
				// not one of this machine's: the read names a handle it does not have
				app.onCharacteristicRead(g, characteristic, value, BluetoothGatt.GATT_FAILURE);
				return;
			}
			byte[] answer = read(characteristic);
			characteristic.setValue(answer);
			app.onCharacteristicRead(g, characteristic, answer, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicWrite(g, characteristic, write(characteristic, characteristic.getValue()));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getCharacteristic() == sfwuChannel) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(g, descriptor, status);
		}
	}

	private static final class Drink {
		final int id;
		final int icon;
		final int price;
		final String name;
		final int cupMin;
		final int cupNominal;
		final int cupMax;
		// per ingredient: id, then min, nominal and max amount in hundredths of its unit
		final int[][] ingredients;

		Drink(int id, int icon, int price, String name, int cupMin, int cupNominal, int cupMax, int[][] ingredients) {
			this.id = id;
			this.icon = icon;
			this.price = price;
			this.name = name;
			this.cupMin = cupMin;
			this.cupNominal = cupNominal;
			this.cupMax = cupMax;
			this.ingredients = ingredients;
		}
	}
}
