/*
 * Checks Conv's byte helpers: unsigned 8, 16 and 32-bit reads (little-endian by default and
 * big-endian in the RewersOrder methods), hex text in both directions, and UTF-8 decoding of a
 * slice.
 */
package com.ixnotix.topbrewer.entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Conv, with which the XML link and the SFWU relay turn raw bytes into numbers and text. */
public class ConvTest {

	private static final byte[] BYTES = {9, (byte) 0xF0, 0x01, 0x02, 0x00, (byte) 0x80};

	@Test
	public void bytesAreReadUnsignedInEitherByteOrder() {
		assertEquals(240, Conv.toInt8(BYTES, 1));
		// From offset 1 the bytes F0 01 02 00 are read low byte first, giving 0x000201F0.
		assertEquals(0x0201F0, Conv.toInt32(BYTES, 1));
		// The literal 0xF0010200 is a negative int, the same bit pattern the big-endian read
		// produces.
		assertEquals(0xF0010200, Conv.toInt32RewersOrder(BYTES, 1));
		// From offset 2 the bytes 01 02 00 80 give 0x80000201, which wraps to Integer.MIN_VALUE +
		// 0x0201 in an int.
		assertEquals(Integer.MIN_VALUE + 0x0201, Conv.toInt32(BYTES, 2));
		assertEquals(0x8000, Conv.toInt16(BYTES, 4));
		// Big-endian F0 01 gives 0xF001 = 61441, with no sign extension.
		assertEquals(0xF001, Conv.toInt16RewersOrder(BYTES, 1));
	}

	@Test
	public void hexTextRoundTripsAndNullGivesPlaceholders() {
		assertEquals("0AFF", Conv.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
		assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, Conv.hexStringAsBytes("0aff"));
		assertEquals("null", Conv.bytesToHexString(null));
		assertArrayEquals(new byte[0], Conv.hexStringAsBytes(null));
	}

	@Test
	public void hexAsTextKeepsPrintableCharactersAndEscapesTheRest() {
		// 0x41 'A' and 0x7E '~' stay as characters, while 0x0A and 0x7F become a backslash, two
		// hex digits and a space.
		assertEquals("A~\\0A \\7F ", Conv.hexStringAsUtf("417E0A7F"));
	}

	@Test
	public void textIsDecodedAsUtf8FromTheGivenSlice() {
		byte[] text = {'x', (byte) 0xC3, (byte) 0xA9, 'y'};

		// Offset 1 with length 2 takes exactly the two bytes of the UTF-8 'é'.
		assertEquals("\u00e9", Conv.toString(text, 1, 2));
		assertEquals("x\u00e9y", Conv.toString(text));
	}
}
