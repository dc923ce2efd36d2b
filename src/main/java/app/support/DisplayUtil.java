/*
 * Converts dp to pixels with the screen density, which stays 1 until init reads it from the
 * context's resources.
 */
package app.support;

import android.content.Context;
import android.content.res.Resources;

public final class DisplayUtil {
  private static float density = 1;

  public static float dpToPx(float dp) {
    return dp * density;
  }

  public static void init(Context context) {
    Resources res = context.getResources();
    if (res != null) {
      density = res.getDisplayMetrics().density;
    }
  }

  /**
   * Nonzero dp never rounds to 0: at density 1, 0.3 gives 1 and -0.3 gives -1.
   */
  public static int dpToPxRounded(float dp) {
    int px = Math.round(density * dp);
    if (px == 0) {
      if (dp > 0) {
        return 1;
      }
      if (dp < 0) {
        return -1;
      }
    }
    return px;
  }
}
