/*
 * Lets outside callers reach the package-private canShow with their own floor.
 */
package app.ads;

import android.content.Context;

public class InterstitialUtil {
   public static boolean canShowInterstitial(InterstitialBuilder builder, Context ctx, double priceFloor) {
      return builder.canShow(ctx, priceFloor);
   }
}
