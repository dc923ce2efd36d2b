/*
 * Two int constants named as dimension ids, one apart in value.
 */
package app.ids;

public final class ResourceIds {
   public static final int firstDimenId = 2131165314;
   public static final int secondDimenId = 2131165315;
}
