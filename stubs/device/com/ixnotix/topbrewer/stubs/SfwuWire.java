/*
 * The stand-ins' side of the SFWU wire format (the layout described at the top of the app's SFWU
 * class), written apart from the app's code so that the stand-in servers and machine check the
 * app rather than echo it: 0xAA, header check (XOR of bytes 2 to 11), channel, version 1, command
 * (big-endian), two reserved bytes, payload length (big-endian), the payload, and the CRC-32 of
 * all bytes before it (big-endian).
 */
package com.ixnotix.topbrewer.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class SfwuWire {

	public static final int HEADER_SIZE = 12;
	public static final int TRAILER_SIZE = 4;

	private static final int START = 0xAA;
	private static final int VERSION = 1;

	private SfwuWire() {
	}

	/** A whole packet of the given channel, command and payload. */
	public static byte[] frame(int channel, int command, byte[] payload) {
		byte[] packet = new byte[HEADER_SIZE + payload.length + TRAILER_SIZE];
		packet[0] = (byte) START;
		packet[2] = (byte) channel;
		packet[3] = VERSION;
		packet[4] = (byte) (command >> 8);
		packet[5] = (byte) command;
		putInt32(packet, 8, payload.length);
		System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
		byte check = 0;
		for (int i = 2; i < HEADER_SIZE; i++) {
			check ^= packet[i];
		}
		packet[1] = check;
		putInt32(packet, HEADER_SIZE + payload.length, crc32(packet, 0, HEADER_SIZE + payload.length));
		return packet;
	}

	/**
	 * Reads the next packet as its header gives its length, skipping bytes before a 0xAA. Returns
	 * null at the end of the stream; a payload longer than maxPayload throws.
	 */
	public static byte[] read(InputStream in, int maxPayload) throws IOException {
		int b;
		do {
			b = in.read();
			if (b < 0) {
				return null;
			}
		} while (b != START);
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[HEADER_SIZE];
		header[0] = (byte) START;
		data.readFully(header, 1, HEADER_SIZE - 1);
		int length = int32(header, 8);
		if (length < 0 || length > maxPayload) {
			throw new IOException("SFWU payload of " + length + " bytes");
		}
		byte[] packet = Arrays.copyOf(header, HEADER_SIZE + length + TRAILER_SIZE);
		data.readFully(packet, HEADER_SIZE, length + TRAILER_SIZE);
		return packet;
	}

	public static int channel(byte[] packet) {
		return packet[2] & 0xFF;
	}

	public static int command(byte[] packet) {
		return ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
	}

	public static byte[] payload(byte[] packet) {
		return Arrays.copyOfRange(packet, HEADER_SIZE, HEADER_SIZE + int32(packet, 8));
	}

	public static int crc32(byte[] bytes, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(bytes, offset, length);
		return (int) crc.getValue();
	}

	public static int int32(byte[] bytes, int index) {
		return ((bytes[index] & 0xFF) << 24) | ((bytes[index + 1] & 0xFF) << 16)
				| ((bytes[index + 2] & 0xFF) << 8) | (bytes[index + 3] & 0xFF);
	}

	public static void putInt32(byte[] bytes, int index, int value) {
		bytes[index] = (byte) (value >> 24);
		bytes[index + 1] = (byte) (value >> 16);
		bytes[index + 2] = (byte) (value >> 8);
		bytes[index + 3] = (byte) value;
	}
}
