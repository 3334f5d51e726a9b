package com.ixnotix.topbrewer.sfwu;

import com.ixnotix.topbrewer.utils.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Helper that converts small binary values from a byte array
 * to a designated ones. I.e. converting a 16bit value to a int etc
 *
 */
public class SfwuConv {

    /**
     *
     * @param bufferArray the array containing the data
     * @param index the index where the data starts at
     * @return an int representation
     */
    public static int toInt8(byte[] bufferArray, int index) {
        // Reads one unsigned byte in the range 0..255. An index past the end returns 0 rather than
        // throwing.
        return (int) (index < bufferArray.length ? byteAsULong(bufferArray[index]) : 0);
    }

    /**
     *
     * @param bufferArray the array containing the data
     * @param index the index where the data starts at
     * @return an int representation
     */
    public static int toInt32(byte[] bufferArray, int index) {
        // Big-endian, so bytes {0x00, 0x00, 0x01, 0x2C} give 300. Values of 0x80000000 and above
        // wrap to negative ints. All four bytes must lie inside the array.
        long i = byteAsULong(bufferArray[index + 3])
                | (byteAsULong(bufferArray[index + 2]) << 8)
                | (byteAsULong(bufferArray[index + 1]) << 16)
                | (byteAsULong(bufferArray[index]) << 24);
        return (int) i;
    }

    /**
     *
     * @param bufferArray the array containing the data
     * @param index the index where the data starts at
     * @return an int representation
     */
    public static int toInt16(byte[] bufferArray, int index) {
        // Big-endian unsigned in the range 0..65535, so {0x01, 0x02} gives 258.
        long i = byteAsULong(bufferArray[index + 1])
                | (byteAsULong(bufferArray[index]) << 8);
        return (int) i;
    }

    public static String toString(byte[] bufferArray, int index, int length) {
        String toReturn = "";
        try {
            // Slices outside the array are caught and logged, leaving an empty string. Every empty
            // result is then logged as an error.
            if (length > 0 && index < bufferArray.length) {
                toReturn = new String(bufferArray, index, length,
                        "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.debug(e.getMessage(), e);
        } catch (StringIndexOutOfBoundsException e) {
            Logger.debug(e.getMessage(), e);
        }
        if (toReturn.equals("")) {
            Logger.error(SfwuConv.class.getSimpleName(), "String empty. bytes length = " + bufferArray.length + ", offset = " + index + ", length = " + length);
        }
        return toReturn;
    }

    public static long byteAsULong(byte b) {
        // The mask stops sign extension, so byte -1 becomes 255.
        return ((long) b) & 0x00FFL;
    }
}
