package app.core;

/*
 * Pass-through in place of the XTEA cipher that hides the app's own strings: it decodes nothing.
 * decrypt leaves the bytes as they are, so values are used as given.
 */
class XteaCipher {

    void setKey(byte[] key) {
    }

    void decrypt(byte[] data, int offset, int length) {
    }

    // Drops the zero padding a block cipher leaves at the end.
    byte[] trimTrailingZeros(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0)
            end--;
        return java.util.Arrays.copyOf(data, end);
    }
}
