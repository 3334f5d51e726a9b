// Stands in for a coffee machine on classic Bluetooth: a bonded device of class 0x0C04 that the
// phone finds by classic discovery (RadioShadow) and that takes an RFCOMM socket to its serial port
// service (RfcommShadow). Once linked, a thread of the machine reads the requests the app writes
// and answers each from the machine's own state: a menu (with details per drink), a system state
// that an order moves through the brew phases, availability, and its heaters. How the bytes are
// framed is left to a Speaker; XmlSpeaker speaks the STC/XML protocol, SfwuSpeaker (speakSfwu())
// the binary SFWU protocol, in which the machine also sends firmware packets and cloud events of
// its own (sendFirmware, sendCloudEvent) and keeps what the phone relays back (relayed()).
//
// A test or the start puts a machine in range with ClassicMachine.inRange("TopBrewer 1|A1B2") and
// lists RadioShadow and RfcommShadow in @Config(shadows = ...).
package com.ixnotix.topbrewer.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class ClassicMachine {

    /** The serial port profile service, the only one the machine offers over RFCOMM. */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Class of device: major class 0x0C00, device class 0x0C04. */
    static final int DEVICE_CLASS = 0x0C04;

    /** System states the machine reports in sys_status. */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BREWING = 2;
    public static final int STATE_POSTBREW = 5;

    /** The brew phases an order goes through (grinding to ejecting), and their seconds. */
    private static final int[] PHASES = {1, 2, 3, 4, 5};
    private static final int[] PHASE_SECONDS = {6, 2, 4, 20, 3};

    /** Machines in range of the phone; a new test (a new application) starts with none. */
    private static final List<ClassicMachine> RANGE = new ArrayList<>();
    private static Application world;
    private static volatile int generation;

    private final String name;
    private final BluetoothDevice device;
    private final BluetoothClass bluetoothClass;
    private final String uid;
    private final int hostVersion = 2;
    private final List<Drink> drinks = new ArrayList<>();
    private final List<Heater> heaters = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private String unanswered;
    private int unansweredTimes;
    private final List<String> receivedText = new ArrayList<>();
    private final List<byte[]> relayed = new ArrayList<>();
    private final List<byte[]> outbox = new ArrayList<>();

    // How the machine frames what it says: XmlSpeaker, or SfwuSpeaker (a NOP on connect, then
    // SFWU packets) in the SFWU mode.
    private volatile Speaker speaker = new XmlSpeaker(this);

    private boolean available = true;
    private boolean refusing;
    private int state = STATE_IDLE;
    private int phase;
    private int orderId;
    private Link link;

    /**
     * Puts a machine named name (e.g. "TopBrewer 1|A1B2") in range of the phone: bonded, on, idle
     * and available, with its default menu.
     */
    public static ClassicMachine inRange(String name) {
        ClassicMachine machine = new ClassicMachine(name);
        synchronized (ClassicMachine.class) {
            range().add(machine);
        }
        return machine;
    }

    /** The machines in range now, in the order they came. */
    static synchronized List<ClassicMachine> inRangeNow() {
        return new ArrayList<>(range());
    }

    /** The machine in range with the device's address, or null. */
    static synchronized ClassicMachine at(BluetoothDevice device) {
        for (ClassicMachine machine : range()) {
            if (machine.getAddress().equals(device.getAddress())) {
                return machine;
            }
        }
        return null;
    }

    private static List<ClassicMachine> range() {
        Application application = RuntimeEnvironment.getApplication();
        if (world != application) {
            // Machines of an earlier test leave range and hang up.
            for (ClassicMachine machine : RANGE) {
                machine.dropLink();
            }
            RANGE.clear();
            world = application;
            generation++;
        }
        return RANGE;
    }

    private ClassicMachine(String name) {
        this.name = name;
        int hash = name.hashCode();
        String address = String.format(Locale.ROOT, "00:0C:%02X:%02X:%02X:%02X",
                (hash >>> 24) & 0xFF, (hash >>> 16) & 0xFF, (hash >>> 8) & 0xFF, hash & 0xFF);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        Parcel parcel = Parcel.obtain();
        parcel.writeInt(DEVICE_CLASS);
        parcel.setDataPosition(0);
        bluetoothClass = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBluetoothClass(bluetoothClass);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        setBonded(true);

        String serial = name.contains("|") ? name.substring(name.indexOf('|') + 1) : address;
        uid = "MENU-" + serial.replace(":", "");

        drinks.add(new Drink(1, "ESPRESSO", 4, 1.90, false, 25, 30, 45, 1,
                new Ingredient(0, new Variant(0, "COFFEE", 1, 7.5f, 8.0f, 9.0f, "g"))));
        drinks.add(new Drink(2, "CAPPUCCINO", 2, 2.80, false, 120, 150, 180, 1,
                new Ingredient(0, new Variant(0, "COFFEE", 1, 9.0f, 9.5f, 10.5f, "g")),
                new Ingredient(1,
                        new Variant(0, "MILK FOAM", 2, 90.0f, 100.0f, 110.0f, "ml"),
                        new Variant(1, "LOWER FAT", 2, 95.0f, 105.0f, 115.0f, "ml"),
                        new Variant(2, "LOW FAT", 2, 45.0f, 50.0f, 55.0f, "ml"))));
        drinks.add(new Drink(3, "COFFEE", 3, 2.20, true, 120, 150, 200, 8,
                new Ingredient(0, new Variant(0, "COFFEE", 1, 8.0f, 9.0f, 10.0f, "g"))));
        drinks.add(new Drink(10, "HOT WATER", 10, 0.50, false, 100, 150, 200, 1));

        heaters.add(new Heater("Boiler", 96.5f, 95.0f));
        heaters.add(new Heater("Steam", 124.0f, 120.0f));
        heaters.add(new Heater("Brew_unit", 86.0f, 88.0f));
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The drinks on the machine's menu. */
    public List<Drink> getDrinks() {
        return Collections.unmodifiableList(drinks);
    }

    /** The system state the machine is in: STATE_IDLE, STATE_BREWING or STATE_POSTBREW. */
    public synchronized int getState() {
        return state;
    }

    /**
     * An unavailable machine still answers menu, details, status and temperatures (with a = 0),
     * but answers orders and clean with 503.
     */
    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    /** From now on the machine refuses the phone's RFCOMM socket, so connect() fails. */
    public synchronized void refuseConnection() {
        refusing = true;
    }

    /** Bonded machines are in the phone's paired list; an unbonded one is not. */
    public void setBonded(boolean bonded) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = Shadow.extract(adapter);
        Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            paired.add(device);
        } else {
            paired.remove(device);
        }
        radio.setBondedDevices(paired);
    }

    /** The machine drops the link: its ends of the socket close and the phone's I/O fails. */
    public void dropLink() {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            current.close();
        }
    }

    public synchronized boolean isLinked() {
        return link != null;
    }

    /** The next requests of this kind (e.g. "GET menu") get no answer, as if lost on the way. */
    public synchronized void leaveUnanswered(String request, int times) {
        unanswered = request;
        unansweredTimes = times;
    }

    /** Whether the request just received is answered. */
    synchronized boolean answers() {
        if (unansweredTimes > 0 && !received.isEmpty() && received.get(received.size() - 1).equals(unanswered)) {
            unansweredTimes--;
            return false;
        }
        return true;
    }

    /** Each request received, as "METHOD path" (e.g. "GET menu", "POST orders"). */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Each request received, as the text the app wrote (without its end byte). */
    public synchronized List<String> receivedText() {
        return new ArrayList<>(receivedText);
    }

    /** The machine speaks SFWU (SfwuSpeaker) instead of XML; set before the phone links. */
    public ClassicMachine speakSfwu() {
        speaker = new SfwuSpeaker(this);
        return this;
    }

    /** The SFWU machine sends a firmware update packet (channel 3) with command and payload. */
    public void sendFirmware(int command, byte[] payload) {
        push(SfwuWire.frame(SfwuSpeaker.CHANNEL_FIRMWARE, command, payload));
    }

    /**
     * The SFWU machine sends a cloud event (channel 4): the JSON in one packet (command 1), or
     * split into parts packets (first 160, next 161, last 162).
     */
    public void sendCloudEvent(String json, int parts) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (parts <= 1) {
            push(SfwuWire.frame(SfwuSpeaker.CHANNEL_CLOUD, 1, bytes));
            return;
        }
        int size = (bytes.length + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            int command = i == 0 ? 160 : i == parts - 1 ? 162 : 161;
            push(SfwuWire.frame(SfwuSpeaker.CHANNEL_CLOUD, command, Arrays.copyOfRange(bytes,
                    Math.min(i * size, bytes.length), Math.min((i + 1) * size, bytes.length))));
        }
    }

    /** The firmware and cloud packets (channels 3 and 4) the phone sent to the SFWU machine. */
    public synchronized List<byte[]> relayed() {
        return new ArrayList<>(relayed);
    }

    /** Bytes the machine sends on its own, between requests, once linked. */
    private synchronized void push(byte[] packet) {
        outbox.add(packet);
    }

    private synchronized byte[] nextPushed() {
        return outbox.isEmpty() ? null : outbox.remove(0);
    }

    // ---- what discovery and the socket see ----

    /** The ACTION_FOUND broadcast the phone's stack sends for this machine. */
    Intent foundIntent() {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_CLASS, bluetoothClass);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, name);
        return intent;
    }

    /**
     * The phone connects a socket to service uuid. A refusing machine, or a service it does not
     * offer, fails the connect as a phone's stack does.
     */
    void accept(RfcommShadow socket, UUID uuid) throws IOException {
        synchronized (this) {
            if (refusing) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            if (!SERIAL_PORT.equals(uuid)) {
                throw new IOException("Service discovery failed");
            }
        }
        dropLink();
        Link fresh = new Link(socket);
        synchronized (this) {
            link = fresh;
        }
        fresh.start();
    }

    /** The phone closed its socket. */
    void linkClosed(RfcommShadow socket) {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null && current.socket == socket) {
            current.close();
        }
    }

    // ---- the machine's state, for the speakers ----

    synchronized void log(String request, String text) {
        received.add(request);
        receivedText.add(text);
    }

    synchronized void relayed(byte[] packet) {
        relayed.add(packet);
    }

    int getHostVersion() {
        return hostVersion;
    }

    String getUniqueIdentifier() {
        return uid;
    }

    Drink drink(int id) {
        for (Drink drink : drinks) {
            if (drink.id == id) {
                return drink;
            }
        }
        return null;
    }

    List<Heater> heaters() {
        return heaters;
    }

    /** What menu_status reports now. */
    synchronized Status status() {
        // 0 for each drink the machine can make (5 would take a drink off the phone's menu).
        int[] codes = new int[drinks.size()];
        return new Status(state, 0, state == STATE_IDLE ? 0 : orderId,
                available && state == STATE_IDLE, codes);
    }

    /**
     * Takes an order for drink drinkId: 201 when it starts brewing, 503 while unavailable or
     * brewing, 404 for a drink not on the menu.
     */
    synchronized int order(int drinkId) {
        if (!available || state == STATE_BREWING) {
            return 503;
        }
        if (drink(drinkId) == null) {
            return 404;
        }
        state = STATE_BREWING;
        phase = 0;
        orderId = drinkId;
        return 201;
    }

    /** The id the last order was answered with. */
    synchronized int orderId() {
        return orderId;
    }

    /**
     * Reports the brew as it stands and moves it on: each poll while brewing is one phase, then
     * one post-brew report, then idle.
     */
    synchronized Brew brewStep() {
        Status status = status();
        if (state == STATE_BREWING) {
            int eta = 0;
            for (int i = phase; i < PHASES.length; i++) {
                eta += PHASE_SECONDS[i];
            }
            Brew brew = new Brew(status, PHASES[phase], eta);
            phase++;
            if (phase == PHASES.length) {
                state = STATE_POSTBREW;
            }
            return brew;
        }
        if (state == STATE_POSTBREW) {
            state = STATE_IDLE;
        }
        return new Brew(status, 0, 0);
    }

    /** Clean is accepted (202) unless the machine is unavailable or brewing (503). */
    synchronized int clean() {
        if (!available || state == STATE_BREWING) {
            return 503;
        }
        return 202;
    }

    /** Reset stops any brew and leaves the machine idle. */
    synchronized int reset() {
        state = STATE_IDLE;
        phase = 0;
        return 200;
    }

    // ---- the link ----

    /** How the machine frames its side of the link. */
    interface Speaker {
        /** What the machine sends as soon as the link is up (nothing for XML). */
        byte[] greeting();

        /** Takes the next whole request off the front of pending, or returns null. */
        byte[] take(ByteArrayOutputStream pending);

        /** The bytes that answer request. */
        byte[] answer(byte[] request);
    }

    /** One RFCOMM link: the machine's thread reading requests and writing answers. */
    private final class Link implements Runnable {
        final RfcommShadow socket;
        final PipedOutputStream toPhone;
        final PipedInputStream fromPhone;
        final int born = generation;
        volatile boolean open = true;

        Link(RfcommShadow socket) {
            this.socket = socket;
            this.toPhone = socket.getInputStreamFeeder();
            this.fromPhone = socket.getOutputStreamSink();
        }

        void start() {
            Thread thread = new Thread(this, "ClassicMachine " + name);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                send(speaker.greeting());
                while (open && born == generation) {
                    // Only bytes already there are read: a blocking read fails once the phone's
                    // writing thread has ended.
                    int count = fromPhone.available();
                    if (count == 0) {
                        // with no request under way, one packet of its own, if it has any
                        byte[] own = pending.size() == 0 ? nextPushed() : null;
                        if (own != null) {
                            send(own);
                        }
                        Thread.sleep(own != null ? 50 : 10);
                        continue;
                    }
                    byte[] bytes = new byte[count];
                    int read = fromPhone.read(bytes, 0, count);
                    pending.write(bytes, 0, read);
                    byte[] request;
                    while ((request = speaker.take(pending)) != null) {
                        byte[] answer = speaker.answer(request);
                        if (answers()) {
                            send(answer);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the phone's end is gone
            }
            close();
        }

        private void send(byte[] bytes) throws IOException {
            if (bytes.length == 0) {
                return;
            }
            toPhone.write(bytes);
            // flush wakes the phone's reader, which waits on the pipe
            toPhone.flush();
        }

        void close() {
            open = false;
            synchronized (ClassicMachine.this) {
                if (link == this) {
                    link = null;
                }
            }
            try {
                toPhone.close();
            } catch (IOException e) {
                // already closed
            }
            try {
                fromPhone.close();
            } catch (IOException e) {
                // already closed
            }
            socket.hangUp();
        }
    }

    // ---- the menu and the reports ----

    public static final class Drink {
        public final int id;
        public final String name;
        public final int graphicId;
        public final double price;
        public final boolean carafe;
        public final int minimum;
        public final int nominal;
        public final int maximum;
        public final int maxCups;
        public final List<Ingredient> ingredients;

        Drink(int id, String name, int graphicId, double price, boolean carafe, int minimum,
                int nominal, int maximum, int maxCups, Ingredient... ingredients) {
            this.id = id;
            this.name = name;
            this.graphicId = graphicId;
            this.price = price;
            this.carafe = carafe;
            this.minimum = minimum;
            this.nominal = nominal;
            this.maximum = maximum;
            this.maxCups = maxCups;
            this.ingredients = Collections.unmodifiableList(Arrays.asList(ingredients));
        }
    }

    public static final class Ingredient {
        public final int id;
        public final List<Variant> variants;

        Ingredient(int id, Variant... variants) {
            this.id = id;
            this.variants = Collections.unmodifiableList(Arrays.asList(variants));
        }
    }

    /** Variant ids run 0, 1, 2... in list order; the app picks a variant by its id as index. */
    public static final class Variant {
        public final int id;
        public final String name;
        public final int graphicId;
        public final float minimum;
        public final float nominal;
        public final float maximum;
        public final String unit;

        Variant(int id, String name, int graphicId, float minimum, float nominal, float maximum,
                String unit) {
            this.id = id;
            this.name = name;
            this.graphicId = graphicId;
            this.minimum = minimum;
            this.nominal = nominal;
            this.maximum = maximum;
            this.unit = unit;
        }
    }

    static final class Heater {
        final String name;
        final float value;
        final float target;

        Heater(String name, float value, float target) {
            this.name = name;
            this.value = value;
            this.target = target;
        }

        boolean ready() {
            return value >= target;
        }
    }

    static final class Status {
        final int systemState;
        final int error;
        final int orderId;
        final boolean available;
        final int[] drinkCodes;

        Status(int systemState, int error, int orderId, boolean available, int[] drinkCodes) {
            this.systemState = systemState;
            this.error = error;
            this.orderId = orderId;
            this.available = available;
            this.drinkCodes = drinkCodes;
        }
    }

    static final class Brew {
        final Status status;
        final int phase;
        final double eta;

        Brew(Status status, int phase, double eta) {
            this.status = status;
            this.phase = phase;
            this.eta = eta;
        }
    }
}
