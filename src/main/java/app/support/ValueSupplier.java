package app.support;

/**
 * Supplies a value on request. The result is an untyped Object.
 */
public interface ValueSupplier {
  Object get();
}
