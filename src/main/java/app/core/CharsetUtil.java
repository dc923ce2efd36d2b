package app.core;

import java.nio.charset.StandardCharsets;

public final class CharsetUtil {
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
