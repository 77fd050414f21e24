/*
 * Reads little- and big-endian integers out of byte arrays and converts between a byte's bits and
 * a boolean array. Each reader masks bytes with 0xFF so Java's signed bytes do not spread sign
 * bits, except the high byte in the signed short reader, which keeps its sign. The offset plus the
 * read width must lie inside the array, or indexing throws ArrayIndexOutOfBoundsException.
 */
package com.zenrino.seal.Helper;

public class DataHelper {
    /**
     * Little-endian: value[offset] is the low byte. For {0x34, 0xFF} the upper byte stays -1, so
     * the result is -256 + 52 = -204.
     */
    public static Integer shortSignedAtOffset(byte[] value, int offset) {
        Integer lowerByte = (int) value[offset] & 0xFF;
        Integer upperByte = (int) value[offset + 1]; // Interpret MSB as signed
        return (upperByte << 8) + lowerByte;
    }

    /**
     * Same order with both bytes masked, so results range from 0 to 65535; {0x34, 0xFF} gives
     * 65332.
     */
    public static Integer shortUnsignedAtOffset(byte[] value, int offset) {
        Integer lowerByte = (int) value[offset] & 0xFF;
        Integer upperByte = (int) value[offset + 1] & 0xFF; // Note: interpret MSB as unsigned.
        return (upperByte << 8) + lowerByte;
    }

    /**
     * Four bytes, lowest first: {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
     */
    public static Integer longUnsignedAtOffset(byte[] value, int offset) {
        Integer byte0 = (int) value[offset] & 0xFF;
        Integer byte1 = (int) value[offset + 1] & 0xFF;
        Integer byte2 = (int) value[offset + 2] & 0xFF;
        Integer byte3 = (int) value[offset + 3] & 0xFF; // Note: interpret MSB as unsigned.
        return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
    }

    /**
     * The same four bytes read highest first: {0x01, 0x02, 0x03, 0x04} gives 0x01020304.
     */
    public static Integer longUnsignedAtOffsetBigEndian(byte[] value, int offset) {
        Integer byte0 = (int) value[offset] & 0xFF;
        Integer byte1 = (int) value[offset + 1] & 0xFF;
        Integer byte2 = (int) value[offset + 2] & 0xFF;
        Integer byte3 = (int) value[offset + 3] & 0xFF; // Note: interpret MSB as unsigned.
        return (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + byte3;
    }


    /**
     * Bit i goes to index i, low bit first, so b = 5 with length 4 gives [true, false, true,
     * false]. Indexes from 8 up stay false.
     */
    public static boolean[] byteToBoolArray(byte b, int length) {
        boolean[] array = new boolean[length];
        for (int i = 0; i < length && i < 8; ++i) {
            array[i] = (b & (1 << i)) == 0 ? false : true;
        }
        return array;
    }

    /**
     * Inverse of byteToBoolArray: a true at index i sets bit i, and entries past index 7 are
     * ignored, so [true, false, true] gives 5.
     */
    public static byte boolArrayToByte(boolean[] array) {
        byte b = 0;
        for (int i = 0; i < array.length && i < 8; ++i) {
            if (array[i]) {
                b |= (1 << i);
            }
        }
        return b;
    }

}
