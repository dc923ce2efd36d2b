/*
 * Base for classes that build ad views for a pixel size: getAdLayout picks the layout a size
 * allows, and createAdView returns the view with a label in an AdViewHolder, whose show and hide
 * do nothing unless overridden.
 */
package com.appbrain.core;

import android.view.View;
import app.support.DisplayUtil;

public abstract class AdSizer {
    protected static AdLayout getAdLayout(int width, int height) {
        // Zero in either dimension is INVALID; otherwise a width of 200dp or more is DEFAULT, and
        // narrower sizes are VERTICAL only if both sides reach 50dp, so 120dp by 40dp is INVALID.
        if (width != 0 && height != 0) {
            if (width >= DisplayUtil.dpToPxRounded(200.0F)) {
                return AdLayout.DEFAULT;
            } else {
                return width >= DisplayUtil.dpToPxRounded(50.0F) && height >= DisplayUtil.dpToPxRounded(50.0F) ? AdLayout.VERTICAL : AdLayout.INVALID;
            }
        } else {
            return AdLayout.INVALID;
        }
    }

    public abstract AdSizer.AdViewHolder createAdView(int width, int height);

   public static class AdViewHolder {
      public final View view;
      public final String label;

      public AdViewHolder(View view, String label) {
         this.view = view;
         this.label = label;
      }

      public void show() {
      }

      public void hide() {
      }
   }

   static enum AdLayout {
      DEFAULT,
      VERTICAL,
      INVALID;
   }
}
