/*
 * Sizes carrying dpValue: NONE 0, then doubling from 2 to 8.
 */
package app.ads;

public enum AdSize {
   NONE(0),
   SMALL(2),
   MEDIUM(4),
   LARGE(8);

   public final int dpValue;

   private AdSize(int size) {
      this.dpValue = size;
   }
}
