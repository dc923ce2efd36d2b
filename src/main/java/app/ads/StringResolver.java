package app.ads;

public interface StringResolver {
    /**
     * Both parameters are plain Strings, so varArgs is one value, not an array.
     */
    String resolve(String key, String varArgs);
}
