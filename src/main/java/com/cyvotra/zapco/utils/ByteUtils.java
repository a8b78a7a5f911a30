package com.cyvotra.zapco.utils;

import java.util.Arrays;

/**
 * Byte-array, bit and BCD helpers for the device protocol.
 */
public class ByteUtils {

    public static byte[] appendByteArray(byte[] a, byte b) {
        byte[] result = Arrays.copyOf(a, a.length + 1);
        result[a.length] = b;
        return result;
    }

    public static byte[] appendByteArray(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Like Arrays.copyOfRange: {@code to} is exclusive.
     */
    public static byte[] copyOfRange(byte[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    /**
     * Packs two digits into one byte, high nibble first; a char that is not a digit (the pad char
     * 0x0A) keeps its low four bits, so the pad becomes nibble A.
     */
    public static byte getByteFromHighAndLow(char high, char low) {
        return (byte) ((nibble(high) << 4) | nibble(low));
    }

    private static int nibble(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return c & 0x0F;
    }

    /**
     * Unsigned two-digit hex, e.g. "FF".
     */
    public static String getHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * The low 8 bits of {@code value}, most significant bit first.
     */
    public static int[] intToBinaryArray(int value) {
        int[] result = new int[8];
        for (int i = 0; i < 8; i++) {
            result[7 - i] = (value >> i) & 1;
        }
        return result;
    }

    /**
     * Inverse of intToBinaryArray: the first entry is the most significant bit.
     */
    public static int binaryArrayToInt(int[] bits) {
        int value = 0;
        for (int bit : bits) {
            value = (value << 1) | (bit & 1);
        }
        return value;
    }

    /**
     * 16 entries, entry i being bit i of {@code (second << 8) | first}.
     */
    public static int[] byteToBinaryArray(byte first, byte second) {
        int value = ((second & 0xFF) << 8) | (first & 0xFF);
        int[] result = new int[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (value >> i) & 1;
        }
        return result;
    }
}
