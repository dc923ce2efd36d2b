package app.ads;

public interface StringResolver {
    /**
     * Both parameters are plain Strings, so arg is one value, not an array.
     */
    String resolve(String key, String arg);
}
