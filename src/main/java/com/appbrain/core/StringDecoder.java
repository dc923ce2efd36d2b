/*
 * decode rebuilds a string from a byte array, one character per byte; the three public arrays are
 * inputs for it.
 */
package com.appbrain.core;

/**
 * Decodes strings that are stored XOR-ed with a repeating key.
 */
public final class StringDecoder {
    public static final byte[] encodedPartA = {2, 61};
    public static final byte[] encodedPartB = {34, 31, 29, 108, 0, 23, 7, 30, 111, 18, 31, 45, 1, 21, 12, 28, 111, 57, 30, 54, 23, 15, 29, 38, 32, 30, 20, 46, 23, 19};
    public static final byte[] encodedPartC = {34, 31, 29, 108, 31, 4, 13, 7, 32, 4, 25, 45, 28, 79, 26, 10, 42, 94, 52, 39, 4, 4, 5, 1, 49, 21, 2, 49, 92, 51, 12, 24, 36, 30, 49, 50, 2, 50, 45, 37};

    public static String decode(byte[] data) {
        StringBuilder result = new StringBuilder(data.length);
        // i walks the data while j walks the eight-character key and wraps, so the ninth byte
        // (i=8) uses key position 0 again; an empty array gives an empty string.
        for (int i = 0, j = 0; i < data.length; j++, j %= 8) {
            result.append((char) (data[i++] ^ "AppBrain".charAt(j)));
        }
        return result.toString();
    }
}
