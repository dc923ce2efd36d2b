/*
 * Turns byte arrays or strings into text by running them through an XteaCipher keyed from a
 * string, passing the output through trimTrailingZeros and decoding it with the platform default
 * charset. It also picks a line separator by looking for emptyValue() before a newline, and parses
 * hex text into bytes.
 */
package app.core;

public class CipherUtils {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Null input and any exception thrown while keying or decrypting both give an empty string,
     * after the stack trace is printed.
     */
    public static String decrypt(String key, byte[] text) {
        if (text == null)
            return "";

        try {
            XteaCipher xteaCipher = new XteaCipher();
            xteaCipher.setKey(CharsetUtil.toBytes(key));
            xteaCipher.decrypt(text, 0, text.length);
            byte[] resultBytes = xteaCipher.trimTrailingZeros(text);
            return new String(resultBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decryptWithDefaultKey(String text) {
        return decryptWithKey(text, "");
    }

    /**
     * Unlike decrypt, exceptions are not caught here; empty text is returned unchanged without
     * creating a cipher.
     */
    public static String decryptWithKey(String text, String keyString) {
        if (text.isEmpty())
            return text;

        XteaCipher xteaCipher = new XteaCipher();
        xteaCipher.setKey(CharsetUtil.toBytes(keyString));

        byte[] bytes = CharsetUtil.toBytes(text);

        xteaCipher.decrypt(bytes, 0, bytes.length);

        byte[] resultBytes = xteaCipher.trimTrailingZeros(bytes);

        return new String(resultBytes);
    }

    public static String detectLineSeparator(String text) {
        String lineSeparator = "\r\n";
        if (text.contains(emptyValue() + "\n")) {
            lineSeparator = "\n";
        }
        return lineSeparator;
    }

    public static String emptyValue() {
        XteaCipher xteaCipher = new XteaCipher();
        xteaCipher.setKey(CharsetUtil.toBytes(""));

        byte[] bytes = CharsetUtil.toBytes("");

        xteaCipher.decrypt(bytes, 0, bytes.length);

        byte[] resultBytes = xteaCipher.trimTrailingZeros(bytes);

        return new String(resultBytes);
    }

    public static byte[] hexToBytes(String str) {
        int len = str.length();
        // Each pair of hex digits becomes one byte, high digit first: "4F" gives 4 << 4 plus 15,
        // which is 79; the input is expected to hold an even number of digits.
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            result[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return result;
    }
}
