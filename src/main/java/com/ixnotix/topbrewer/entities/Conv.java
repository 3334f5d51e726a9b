package com.ixnotix.topbrewer.entities;

import com.ixnotix.topbrewer.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Utility class for converting raw byte[] into different Java data types .
 */
public class Conv {

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * @param source byte array
     * @param offset offset value to start from
     * @return unsigned char value as int
     */
    public static int toInt8(byte[] source, int offset) {
        // The mask turns the signed byte into 0..255, so (byte) 0xF0 gives 240 rather than -16.
        return source[offset] & 0xff;
    }

    /**
     * Reads four bytes with the lowest-order byte at the lowest index.
     *
     * @param source byte array
     * @param offset offset value to start from
     * @return int value
     */
    public static int toInt32(byte[] source, int offset) {
        // Each byte is widened through byteAsULong before shifting, so sign extension cannot set
        // higher bits. Bytes {0x01,0x02,0x00,0x00} give 0x0201 = 513. Needs offset + 3 <
        // source.length.
        return (int) ((byteAsULong(source[0 + offset])) |
                (byteAsULong(source[1 + offset]) << 8) |
                (byteAsULong(source[2 + offset]) << 16) |
                (byteAsULong(source[3 + offset]) << 24));
    }

    /**
     * Reads four bytes with the highest-order byte at the lowest index.
     *
     * @param source byte array
     * @param offset offset value to start from
     * @return int value
     */
    public static int toInt32RewersOrder(byte[] source, int offset) {
        // The same bytes {0x01,0x02,0x00,0x00} read in this order give 0x01020000 = 16908288.
        return (int) ((byteAsULong(source[3 + offset])) |
                (byteAsULong(source[2 + offset]) << 8) |
                (byteAsULong(source[1 + offset]) << 16) |
                (byteAsULong(source[0 + offset]) << 24));
    }

    /**
     * Reads two bytes as an unsigned value with the lower-order byte at the lower index.
     *
     * @param source byte array
     * @param offset offset value to start from
     * @return integer value
     */
    public static int toInt16(byte[] source, int offset) {
        // The result is always in 0..65535; {0x34,0x12} gives 0x1234 = 4660.
        return (int) ((byteAsULong(source[0 + offset])) | (byteAsULong(source[1 + offset]) << 8));
    }

    /**
     * Reads two bytes as an unsigned value with the higher-order byte at the lower index.
     *
     * @param source byte array
     * @param offset offset value to start from
     * @return integer value
     */
    public static int toInt16RewersOrder(byte[] source, int offset) {
        // {0x12,0x34} gives 0x1234 = 4660, the reverse of toInt16.
        return (int) ((byteAsULong(source[0 + offset]) << 8) | (byteAsULong(source[1 + offset])));
    }

    public static String toString(byte[] source) {
        return toString(source, 0, source.length);
    }

    /**
     * Convert a byte array to String using the UTF-8 charset
     *
     * @param source byte array
     * @param offset offset value to start from
     * @param len    number of values to be converted
     * @return converted string
     */
    public static String toString(byte[] source, int offset, int len) {
        try {
            // Every Java platform must support UTF-8, so the empty-string fallback below is not
            // expected to be reached.
            return new String(source, offset, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Return empty string. Failed to convert with: bytes = [" + Arrays.toString(source) + "], offset = [" + offset + "], len = [" + len + "]", e);
        }
        return "";
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }

        // Two uppercase digits per byte, so {0x0A,(byte)0xFF} gives "0AFF". A null array yields
        // the text "null", not an exception.
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static String hexStringAsUtf(String hexAsString) {
        final StringBuilder builder = new StringBuilder();
        // The input must have even length. Printable ASCII 32..126 is kept as the character;
        // anything else is written as a backslash, the two digits and a space, so "410A" gives
        // "A\0A ".
        for (int i = 0; i < hexAsString.length(); i += 2) {
            String str = hexAsString.substring(i, i + 2);
            int v = Integer.parseInt(str, 16);
            if (v >= 32 && v <= 126) {
                builder.append((char) v);
            } else {
                builder.append("\\");
                builder.append(str);
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Convert a String of hexadecimal values to a byte array
     * For example, value "414243586566" will be converted to new byte[] { 0x41, 0x42, 0x43, 0x58, 0x65, 0x66 }
     * Or it can be represented as: "ABCXef".getBytes()
     *
     * @param source hex value as string
     * @return byte array
     */
    public static byte[] hexStringAsBytes(String source) {
        if (source == null) {
            return new byte[0];
        }

        int len = source.length();
        // The input must have even length; each pair of digits becomes one byte. A null source
        // gives an empty array.
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(source.charAt(i), 16) << 4) +
                    Character.digit(source.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Convert byte to unsigned long.
     *
     * @param value byte
     * @return unsigned long
     */
    public static long byteAsULong(byte value) {
        // The cast sign-extends, so the mask keeps only the low 8 bits: (byte) -1 becomes 255L.
        return ((long) value) & 0xffL;
    }
}
