// Stands in for the SFWU side of a coffee machine's firmware (used by ClassicMachine in its SFWU
// mode): packets framed as SfwuWire frames them. When the link comes up the machine sends a NOP
// (channel 0, command 0), which tells the phone to speak SFWU. A request on channel 1 is answered
// on channel 1 with the same command and a payload built from the machine's state: 180 internet
// routing (the request's byte 1 turns it on), 192 reset, 194 menu, 195 one drink's details,
// 196 order, 197 brew status, 198 temperatures, 199 clean. Clean and order answers start with a
// status byte: 0 done (200), 1 created (201), 2 accepted (202), 3 not allowed (for a drink not on
// the menu), 4 busy (503). Packets on channels 3 (firmware update) and 4 (cloud event) that the
// phone relays back are kept for the test and not answered.
package com.ixnotix.topbrewer.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class SfwuSpeaker implements ClassicMachine.Speaker {

    static final int CHANNEL_LINK = 0;
    static final int CHANNEL_COMMAND = 1;
    static final int CHANNEL_FIRMWARE = 3;
    static final int CHANNEL_CLOUD = 4;

    private static final int START = 0xAA;

    private final ClassicMachine machine;
    private boolean routing;

    SfwuSpeaker(ClassicMachine machine) {
        this.machine = machine;
    }

    @Override
    public byte[] greeting() {
        return SfwuWire.frame(CHANNEL_LINK, 0, new byte[0]);
    }

    /** The first whole packet in pending; bytes before a 0xAA are dropped. */
    @Override
    public byte[] take(ByteArrayOutputStream pending) {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (start < bytes.length && (bytes[start] & 0xFF) != START) {
            start++;
        }
        if (bytes.length - start < SfwuWire.HEADER_SIZE) {
            keep(pending, bytes, start);
            return null;
        }
        int end = start + SfwuWire.HEADER_SIZE + SfwuWire.int32(bytes, start + 8) + SfwuWire.TRAILER_SIZE;
        if (end > bytes.length) {
            keep(pending, bytes, start);
            return null;
        }
        keep(pending, bytes, end);
        return Arrays.copyOfRange(bytes, start, end);
    }

    private static void keep(ByteArrayOutputStream pending, byte[] bytes, int from) {
        pending.reset();
        pending.write(bytes, from, bytes.length - from);
    }

    @Override
    public byte[] answer(byte[] request) {
        int channel = SfwuWire.channel(request);
        if (channel == CHANNEL_FIRMWARE || channel == CHANNEL_CLOUD) {
            machine.relayed(request);
            return new byte[0];
        }
        if (channel != CHANNEL_COMMAND) {
            return new byte[0];
        }
        int command = SfwuWire.command(request);
        byte[] data = SfwuWire.payload(request);
        String text = hex(request);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        switch (command) {
            case 180:
                machine.log("POST routing", text);
                routing = data.length > 0 && data[0] == 1;
                payload.write(routing ? 1 : 0);
                break;
            case 192:
                machine.log("POST reset", text);
                payload.write(status(machine.reset()));
                break;
            case 194:
                machine.log("GET menu", text);
                menu(payload);
                break;
            case 195:
                int id = data.length > 0 ? data[0] & 0xFF : -1;
                machine.log("GET menu/" + id, text);
                ClassicMachine.Drink drink = machine.drink(id);
                if (drink != null) {
                    details(payload, drink);
                }
                break;
            case 196:
                machine.log("POST orders", text);
                order(payload, data);
                break;
            case 197:
                machine.log("GET brew_status", text);
                brewStatus(payload, machine.brewStep());
                break;
            case 198:
                machine.log("GET temperatures", text);
                temperatures(payload);
                break;
            case 199:
                machine.log("POST clean", text);
                payload.write(status(machine.clean()));
                break;
            default:
                machine.log("", text);
                break;
        }
        return SfwuWire.frame(CHANNEL_COMMAND, command, payload.toByteArray());
    }

    /** The status byte for an HTTP status of the machine. */
    private static int status(int http) {
        switch (http) {
            case 200:
                return 0;
            case 201:
                return 1;
            case 202:
                return 2;
            case 503:
                return 4;
            default:
                return 3;
        }
    }

    /** System state, identifier length, item count, identifier; per drink id, icon, price, name. */
    private void menu(ByteArrayOutputStream out) {
        byte[] uid = machine.getUniqueIdentifier().getBytes(StandardCharsets.UTF_8);
        out.write(machine.status().systemState);
        out.write(uid.length);
        out.write(machine.getDrinks().size());
        out.writeBytes(uid);
        for (ClassicMachine.Drink drink : machine.getDrinks()) {
            out.write(drink.id);
            out.write(drink.graphicId);
            int cents = (int) Math.round(drink.price * 100);
            out.write(cents >> 8);
            out.write(cents);
            text(out, drink.name);
        }
    }

    /**
     * 0, id, icon, minimum, nominal and maximum (int32), cups, ingredient count, name; per
     * ingredient its id and variant count, per variant icon, minimum, nominal and maximum in
     * hundredths (int32), unit, name.
     */
    private static void details(ByteArrayOutputStream out, ClassicMachine.Drink drink) {
        out.write(0);
        out.write(drink.id);
        out.write(drink.graphicId);
        int32(out, drink.minimum);
        int32(out, drink.nominal);
        int32(out, drink.maximum);
        out.write(drink.maxCups);
        out.write(drink.ingredients.size());
        text(out, drink.name);
        for (ClassicMachine.Ingredient ingredient : drink.ingredients) {
            out.write(ingredient.id);
            out.write(ingredient.variants.size());
            for (ClassicMachine.Variant variant : ingredient.variants) {
                out.write(variant.graphicId);
                int32(out, Math.round(variant.minimum * 100));
                int32(out, Math.round(variant.nominal * 100));
                int32(out, Math.round(variant.maximum * 100));
                out.write(unit(variant.unit));
                text(out, variant.name);
            }
        }
    }

    /** The unit's code as the app's unit table has it (8 grams, 9 millilitres). */
    private static int unit(String unit) {
        return unit.equals("g") ? 8 : unit.equals("ml") ? 9 : 0;
    }

    /** The order's data is a mask byte, then the drink id when bit 0 is set, then the rest. */
    private void order(ByteArrayOutputStream out, byte[] data) {
        int id = data.length > 1 && (data[0] & 0x01) != 0 ? data[1] & 0xFF : -1;
        int status = machine.order(id);
        out.write(status(status));
        if (status == 201) {
            int32(out, machine.orderId());
        }
    }

    /**
     * Brew phase, then the machine status: one unused byte, availability, system state, error,
     * order id (int32), text length, one unused byte, the text.
     */
    private static void brewStatus(ByteArrayOutputStream out, ClassicMachine.Brew brew) {
        ClassicMachine.Status status = brew.status;
        out.write(brew.phase);
        out.write(0);
        out.write(status.available ? 1 : 0);
        out.write(status.systemState);
        out.write(status.error);
        int32(out, status.orderId);
        byte[] text = (status.systemState == ClassicMachine.STATE_IDLE ? "ready" : "busy")
                .getBytes(StandardCharsets.UTF_8);
        out.write(text.length);
        out.write(0);
        out.writeBytes(text);
    }

    /** 0, heater count; per heater ready, value in hundredths (int32), 0, name. */
    private void temperatures(ByteArrayOutputStream out) {
        out.write(0);
        out.write(machine.heaters().size());
        for (ClassicMachine.Heater heater : machine.heaters()) {
            out.write(heater.ready() ? 1 : 0);
            int32(out, Math.round(heater.value * 100));
            out.write(0);
            text(out, heater.name);
        }
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        byte[] bytes = new byte[4];
        SfwuWire.putInt32(bytes, 0, value);
        out.writeBytes(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
