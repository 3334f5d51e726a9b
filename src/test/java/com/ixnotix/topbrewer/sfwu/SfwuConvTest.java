/*
 * Checks the SfwuConv readers on a fixed five-byte array: unsigned 8- and 16-bit values, a 32-bit
 * value that keeps its sign bit, zero for a byte read past the end, and empty text for a range
 * outside the array.
 */
package com.ixnotix.topbrewer.sfwu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SfwuConv, with which SFWU packets are read: big-endian, unsigned up to 16 bits. */
public class SfwuConvTest {

	private static final byte[] BYTES = {(byte) 0xFF, (byte) 0x80, 0x00, 0x01, 0x2C};

	@Test
	public void numbersAreBigEndianAndOnlyThirtyTwoBitsWrap() {
		assertEquals(255, SfwuConv.toInt8(BYTES, 0));
		assertEquals(0xFF80, SfwuConv.toInt16(BYTES, 0));
		// Bytes 80 00 01 2C give the negative int 0x8000012C, not a widened positive value.
		assertEquals(0x8000012C, SfwuConv.toInt32(BYTES, 1));
	}

	@Test
	public void byteReadPastTheEndIsZero() {
		assertEquals(0, SfwuConv.toInt8(BYTES, BYTES.length));
	}

	@Test
	public void textOutsideTheArrayOrEmptyComesBackEmpty() {
		byte[] text = "menu".getBytes();

		assertEquals("en", SfwuConv.toString(text, 1, 2));
		assertEquals("", SfwuConv.toString(text, 2, 5));
		assertEquals("", SfwuConv.toString(text, 0, 0));
	}
}
