/*
 * Exercises SFWU's packet handling: building requests and frames, finding one whole packet in
 * received bytes, the header and payload checks, spotting a NOP frame, and rebuilding a multi-part
 * transfer with SfwuComposedData. packetAvailable is always given every pending byte, not only the
 * newest ones. It leaves whatever follows the returned packet in getStreamBuffer(), and the caller
 * feeds that back in with the next bytes.
 */
package com.ixnotix.topbrewer.sfwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SFWUTest {

	private final SFWU sfwu = SFWU.getInstance();

	@Test
	public void packetSplitAcrossReadsIsWholeOnlyOnceAllBytesArrived() {
		byte[] packet = sfwu.getRequest((short) 196, new byte[]{1, 2, 3});
		byte[] next = {(byte) 0xAA, 9};

		// Ten bytes, and then all but the last byte, do not yet make a packet, so the result is
		// null rather than a partial packet.
		assertNull(sfwu.packetAvailable(Arrays.copyOf(packet, 10)));
		assertNull(sfwu.packetAvailable(Arrays.copyOf(packet, packet.length - 1)));

		byte[] found = sfwu.packetAvailable(join(packet, next));
		assertArrayEquals(packet, found);
		assertArrayEquals(next, sfwu.getStreamBuffer());
		// The command number is read back big-endian from offset 4 of the packet.
		assertEquals(196, SfwuConv.toInt16(found, 4));
		assertArrayEquals(new byte[]{1, 2, 3}, sfwu.extractData(found));
	}

	@Test
	public void twoPacketsInOneBufferComeOutInTurn() {
		byte[] first = sfwu.getRequest((short) 194, new byte[0]);
		byte[] second = SFWU.frame((byte) 4, 7, new byte[]{5});

		assertArrayEquals(first, sfwu.packetAvailable(join(first, second)));
		assertArrayEquals(second, sfwu.packetAvailable(sfwu.getStreamBuffer()));
		assertEquals(0, sfwu.getStreamBuffer().length);
	}

	@Test
	public void damagedPacketFailsVerificationAndIsSkipped() {
		byte[] good = sfwu.getRequest((short) 199, new byte[]{0});
		byte[] badPayload = sfwu.getRequest((short) 196, new byte[]{1, 2});
		// Byte 13 lies outside what the header check covers, so only sfwuCmdVerify notices the
		// flipped bit.
		badPayload[13] ^= 0x10;
		byte[] badHeader = good.clone();
		// Byte 11 is covered by the header check, so this copy fails sfwuHeaderVerify.
		badHeader[11] ^= 0x01;

		assertTrue(sfwu.sfwuHeaderVerify(good) && sfwu.sfwuCmdVerify(good));
		assertTrue(sfwu.sfwuHeaderVerify(badPayload));
		assertFalse(sfwu.sfwuCmdVerify(badPayload));
		assertFalse(sfwu.sfwuHeaderVerify(badHeader));

		// Both damaged packets ahead of the good one are passed over; they do not stop the search.
		assertArrayEquals(good, sfwu.packetAvailable(join(badPayload, badHeader, good)));
	}

	@Test
	public void nopSelectsSfwuButOtherTrafficDoesNot() {
		byte[] nop = SFWU.frame((byte) 0, 0, new byte[0]);

		assertEquals(16, nop.length);
		assertTrue(sfwu.hasNop(nop));
		// A NOP is found even when it follows another packet in the same buffer, while a request
		// built with command 0 is not taken for one.
		assertTrue(sfwu.hasNop(join(sfwu.getRequest((short) 194, new byte[0]), nop)));
		assertFalse(sfwu.hasNop(sfwu.getRequest((short) 0, new byte[0])));
		assertFalse(sfwu.hasNop("<response><header>".getBytes()));
	}

	@Test
	public void composedTransferStartsAtItsFirstPartWhateverCameBefore() {
		byte[] first = SFWU.frame((byte) 4, 32928, new byte[]{0, '{', '"'});
		byte[] middle = SFWU.frame((byte) 4, 32929, new byte[]{'a', '"'});
		byte[] last = SFWU.frame((byte) 4, 32930, new byte[]{0, ':', '1', '}'});
		SfwuComposedData composed = new SfwuComposedData();

		composed.addPacket(last);
		composed.addPacket(first);
		// The part added before the first one is dropped, and while the middle part is missing
		// nothing is composed.
		assertNull(composed.getComposedData(sfwu));

		composed.addPacket(middle);
		composed.addPacket(last);
		// The leading byte of the first and last payloads is left out and the middle payload is
		// kept whole, giving '{"' + 'a"' + ':1}'.
		assertEquals("{\"a\":1}", new String(composed.getComposedData(sfwu)));
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
