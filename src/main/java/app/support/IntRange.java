/*
 * Holds a range from 1 to a given maximum, with the current value starting at 1.
 */
package app.support;

public final class IntRange {
  private final int minValue;
  private final int maxValue;
  private int current;

  public IntRange(int max) {
    this.minValue = 1;
    this.maxValue = max;
    current = 1;
  }
}
