/*
 * Builds packets with frame and reads them back from a byte stream. packetAvailable returns the
 * first good packet and leaves the bytes after it for getStreamBuffer, which must be read on the
 * same thread because the remainder is thread-local. find looks for the start byte, then checks
 * the header, the length and the CRC, and moves on one byte whenever a check fails. hasNop and the
 * two verify methods reuse the same checks on a buffer or on a single packet.
 */
package com.ixnotix.topbrewer.sfwu;

import com.ixnotix.topbrewer.constants.ResponseStatus;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Framing of the SFWU binary protocol. Every packet is a 12-byte header, the payload and a 4-byte
 * trailer, so a packet without payload is 16 bytes:
 *
 * <pre>
 * byte 0       0xAA, start of a packet
 * byte 1       header check: XOR of bytes 2 to 11
 * byte 2       channel: 0 link (NOP), 1 commands and their answers, 3 firmware update, 4 cloud event
 * byte 3       protocol version, always 0x01
 * bytes 4-5    command, big-endian (0 with channel 0 is the NOP a machine sends to select SFWU)
 * bytes 6-7    reserved, 0
 * bytes 8-11   payload length n, big-endian
 * bytes 12..   payload, n bytes
 * last 4 bytes CRC-32 of bytes 0 to 11+n, big-endian
 * </pre>
 *
 * A damaged header fails sfwuHeaderVerify, a damaged payload or trailer fails sfwuCmdVerify.
 * packetAvailable skips damaged packets and bytes that start none, so it hands out only packets
 * that pass both.
 */
public class SFWU {

	/**
	 * HTTP status for the status byte that starts the payload of clean and order answers: 0 done,
	 * 1 created, 2 accepted, 3 not allowed, 4 machine busy.
	 */
	public static final int[] SFWU_COFFEE_HTTP_STATUS_LOOKUP = {ResponseStatus.RESPONSE_COMPLETED,
			ResponseStatus.RESPONSE_CURRENT, ResponseStatus.RESPONSE_QUEUED, ResponseStatus.RESPONSE_UNAUTHORIZED,
			ResponseStatus.RESPONSE_SERVICE_UNAVAILABLE};

	private static final int START = 0xAA;
	private static final int VERSION = 0x01;
	private static final int HEADER_SIZE = 12;
	private static final int TRAILER_SIZE = 4;
	private static final byte CHANNEL_LINK = 0;
	private static final byte CHANNEL_COMMAND = 1;
	private static final int CMD_NOP = 0;

	/**
	 * The one shared instance; its only state is the thread-local remainder.
	 */
	private static final SFWU INSTANCE = new SFWU();

	// The bytes after the last packet found, kept per thread because the reader thread and the
	// receivers share the one instance.
	private final ThreadLocal<byte[]> streamBuffer = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[0];
		}
	};

	private SFWU() {
	}

	public static SFWU getInstance() {
		return INSTANCE;
	}

	/**
	 * Frames a request to the machine on the command channel.
	 */
	public byte[] getRequest(short command, byte[] data) {
		return frame(CHANNEL_COMMAND, command, data);
	}

	/**
	 * Returns a packet of the given channel, command and payload.
	 */
	static byte[] frame(byte channel, int command, byte[] data) {
		// For example, a 3-byte payload gives 12 + 3 + 4 = 19 bytes; a null payload throws here.
		byte[] packet = new byte[HEADER_SIZE + data.length + TRAILER_SIZE];
		packet[0] = (byte) START;
		packet[2] = channel;
		packet[3] = VERSION;
		// Only the low 16 bits of command are kept. Bytes 1, 6 and 7 are still zero from the new
		// array at this point.
		packet[4] = (byte) (command >> 8);
		packet[5] = (byte) command;
		putInt32(packet, 8, data.length);
		System.arraycopy(data, 0, packet, HEADER_SIZE, data.length);
		// The check is computed once bytes 2 to 11 are final, and the CRC after the check, because
		// the CRC covers byte 1.
		packet[1] = headerCheck(packet, 0);
		putInt32(packet, HEADER_SIZE + data.length, crc(packet, 0, HEADER_SIZE + data.length));
		return packet;
	}

	/**
	 * Returns a copy of the first whole, undamaged packet in the buffer, or null while none is
	 * whole. getStreamBuffer then returns the bytes after that packet (after a null, the whole
	 * buffer).
	 */
	public byte[] packetAvailable(byte[] buffer) {
		int start = find(buffer, 0);
		if (start < 0) {
			// With no whole packet the whole buffer is kept, including any damaged bytes ahead of
			// a partial packet.
			streamBuffer.set(buffer);
			return null;
		}
		int end = start + packetSize(buffer, start);
		// Bytes before start, damaged or not, are dropped together with the returned packet.
		streamBuffer.set(Arrays.copyOfRange(buffer, end, buffer.length));
		return Arrays.copyOfRange(buffer, start, end);
	}

	public byte[] getStreamBuffer() {
		return streamBuffer.get();
	}

	public boolean sfwuHeaderVerify(byte[] packet) {
		// Reads only the header; the payload and trailer are not checked.
		return packet.length >= HEADER_SIZE + TRAILER_SIZE && isHeader(packet, 0);
	}

	/**
	 * Checks that the packet holds exactly its payload and that the trailer matches.
	 */
	public boolean sfwuCmdVerify(byte[] packet) {
		return packet.length >= HEADER_SIZE + TRAILER_SIZE
				&& packet.length == packetSize(packet, 0)
				&& isIntact(packet, 0);
	}

	public byte[] extractData(byte[] packet) {
		// Trusts bytes 8-11 for the length, so the packet should pass sfwuCmdVerify first.
		return Arrays.copyOfRange(packet, HEADER_SIZE, HEADER_SIZE + SfwuConv.toInt32(packet, 8));
	}

	/**
	 * Whether the buffer holds a whole NOP packet.
	 */
	public boolean hasNop(byte[] buffer) {
		int start = find(buffer, 0);
		while (start >= 0) {
			// A NOP is channel 0 with command 0; a packet on any other channel, or with another
			// command, is passed over.
			if (buffer[start + 2] == CHANNEL_LINK && SfwuConv.toInt16(buffer, start + 4) == CMD_NOP) {
				return true;
			}
			// The search resumes after this packet, and find skips any damaged bytes in between.
			start = find(buffer, start + packetSize(buffer, start));
		}
		return false;
	}

	/**
	 * Index of the first whole, undamaged packet at or after from; -1 when there is none, or
	 * when a good header is found whose packet is not whole yet.
	 */
	private static int find(byte[] buffer, int from) {
		for (int i = from; i < buffer.length; i++) {
			// The mask compares the byte unsigned, since 0xAA as a Java byte is negative.
			if ((buffer[i] & 0xFF) != START) {
				continue;
			}
			if (buffer.length - i < HEADER_SIZE) {
				// the header is not whole yet
				return -1;
			}
			if (!isHeader(buffer, i)) {
				// A start byte inside a payload fails the header check, and the scan moves on by
				// one byte.
				continue;
			}
			// A good header whose packet has not fully arrived ends the search, so any later bytes
			// wait for more data.
			if (buffer.length - i < packetSize(buffer, i)) {
				return -1;
			}
			// A failed CRC skips only this start byte; the scan continues at i + 1.
			if (isIntact(buffer, i)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isHeader(byte[] buffer, int start) {
		return (buffer[start] & 0xFF) == START
				&& buffer[start + 3] == VERSION
				&& buffer[start + 1] == headerCheck(buffer, start);
	}

	// Needs the whole packet from start.
	private static boolean isIntact(byte[] buffer, int start) {
		int end = start + packetSize(buffer, start) - TRAILER_SIZE;
		return SfwuConv.toInt32(buffer, end) == crc(buffer, start, end - start);
	}

	// The size of the packet whose header starts at start; a length of 2^31 or more gives a size
	// no buffer reaches.
	private static int packetSize(byte[] buffer, int start) {
		// The length is read unsigned. Bytes FF FF FF FF give 4294967295, and the sum with 16 is
		// capped at Integer.MAX_VALUE, so the buffer-length tests treat such a packet as not
		// whole.
		long length = SfwuConv.toInt32(buffer, start + 8) & 0xFFFFFFFFL;
		return (int) Math.min(Integer.MAX_VALUE, HEADER_SIZE + length + TRAILER_SIZE);
	}

	private static byte headerCheck(byte[] buffer, int start) {
		byte check = 0;
		// XOR over bytes 2 to 11 counted from start. Bytes 0 and 1 are left out, so the check byte
		// never depends on itself.
		for (int i = start + 2; i < start + HEADER_SIZE; i++) {
			check ^= buffer[i];
		}
		return check;
	}

	private static int crc(byte[] buffer, int start, int length) {
		CRC32 crc = new CRC32();
		crc.update(buffer, start, length);
		// The 32-bit CRC is kept as its bit pattern in an int, matching the int that toInt32 reads
		// back from the trailer.
		return (int) crc.getValue();
	}

	private static void putInt32(byte[] buffer, int index, int value) {
		// Big-endian: the most significant byte goes first, at index.
		buffer[index] = (byte) (value >> 24);
		buffer[index + 1] = (byte) (value >> 16);
		buffer[index + 2] = (byte) (value >> 8);
		buffer[index + 3] = (byte) value;
	}
}
