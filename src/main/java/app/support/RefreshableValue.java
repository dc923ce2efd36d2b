/*
 * A value supplier that can also be asked to refresh its value.
 */
package app.support;

public interface RefreshableValue extends ValueSupplier {
  public abstract Object get();

  public abstract void refresh();
}
