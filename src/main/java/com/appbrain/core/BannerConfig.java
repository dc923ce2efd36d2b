/*
 * Holds a banner's styles, ad id, size modes and tracking settings as an immutable value made by
 * the nested Builder. The Builder takes values from setters or from layout attributes in the
 * library's XML namespace, replaces style indexes outside the ranges of the BannerViewFactory and
 * BannerRenderers tables with 0, and build copies everything into a new BannerConfig. After build,
 * the callback is the only field with behavior: setPaused and destroy forward to it and swallow
 * what it throws. isReady always returns false and getListener always returns null.
 */
package com.appbrain.core;

import android.util.AttributeSet;
import android.util.Log;
import app.ads.AdCallback;
import app.ads.AdId;
import app.ads.AdSize3;
import app.support.DebugLog;
import app.support.RandomUtil;

public final class BannerConfig {
    private final int buttonStyle;
    private final int titleStyle;
    private final int colorScheme;
    private final int designStyle;
    private final int appDesign;
    private final AdId adId;
    private final AdSize3.AdSizeType widthMode;
    private final AdSize3.AdSizeType heightMode;
    private final boolean trackingEnabled;
    private final String trackingData;
    private final AdCallback callback;

    /**
     * Each field is copied once here, so setter calls on the Builder after build do not change
     * this instance.
     */
    private BannerConfig(BannerConfig.Builder builder) {
        this.callback = builder.getCallback();
        this.titleStyle = builder.titleStyle;
        this.buttonStyle = builder.buttonStyle;
        this.colorScheme = builder.colorScheme;
        this.designStyle = builder.designStyle;
        this.appDesign = builder.appDesign;
        this.adId = builder.adId;
        this.widthMode = builder.widthMode;
        this.heightMode = builder.heightMode;
        this.trackingEnabled = builder.trackingEnabled;
        this.trackingData = builder.trackingData;
    }

    /**
     * Forwards the flag to onResult; with no callback this does nothing, and anything the callback
     * throws is printed rather than passed to the caller.
     */
    public final void setPaused(boolean paused) {
        if (this.callback != null) {
            try {
                this.callback.onResult(paused);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Calls onComplete with the same null check and exception handling as setPaused.
     */
    public final void destroy() {
        if (this.callback != null) {
            try {
                this.callback.onComplete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    public final boolean isReady() {
        return false;
    }

    public final BannerConfig.BannerListener getListener() {
        return null;
    }

    public final int getTitleStyle() {
        return this.titleStyle;
    }

    public final int getButtonStyle() {
        return this.buttonStyle;
    }

    public final int getColorScheme() {
        return this.colorScheme;
    }

    public final int getDesignStyle() {
        return this.designStyle;
    }

    public final int getAppDesign() {
        return this.appDesign;
    }

    public final AdId getAdId() {
        return this.adId;
    }

    public final AdSize3.AdSizeType getWidthMode() {
        return this.widthMode;
    }

    public final AdSize3.AdSizeType getHeightMode() {
        return this.heightMode;
    }

    public final boolean isTrackingEnabled() {
        return this.trackingEnabled;
    }

    public final String getTrackingData() {
        return this.trackingData;
    }

    public abstract static class BannerListener extends BannerRenderers.BannerRenderer {
    }

   public static final class Builder {
      /**
       * Volatile, so a callback set on one thread is seen by a thread that later calls getCallback
       * or build.
       */
      private volatile AdCallback callback;
      private int titleStyle;
      private int buttonStyle;
      private int colorScheme;
      private int designStyle;
      private int appDesign;
      private AdId adId;
      private AdSize3.AdSizeType widthMode;
      private AdSize3.AdSizeType heightMode;
      private boolean trackingEnabled;
      private String trackingData;

      /**
       * The style ints start at 0 and adId at null until set.
       */
      public Builder() {
         this.widthMode = AdSize3.AdSizeType.RESPONSIVE;
         this.heightMode = AdSize3.AdSizeType.RESPONSIVE;
      }

      /**
       * Reads an int from the library namespace with -1 as the absence marker, so an attribute
       * explicitly set to -1 counts as absent. Example with maxVal 4: a value of 3 returns 3, a
       * value of 7 returns 0.
       */
      private static int readAttribute(AttributeSet attrs, boolean useDefaults, String name, int maxVal) {
          int attributeValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/lib/com.appbrain", name, -1);
          if (attributeValue == -1) {
              // The attribute value wasn't specified. Return the default or a
              // random value.
              return useDefaults ? 0 : RandomUtil.nextInt(maxVal);
          }
          if (attributeValue >= 0 && attributeValue < maxVal) {
              return attributeValue;
          }
          // The value is not valid - use the default.
          return 0;
      }


      public final BannerConfig build() {
         return new BannerConfig(this);
      }

      public final void setListener(BannerConfig.BannerListener listener) {
         // The listener is not kept.
      }

      public final void setCallback(AdCallback callback) {
         this.callback = callback;
      }

      public final void setTitleStyle(int titleStyle) {
          // Out-of-range values, negatives included, become 0 rather than being rejected; the next
          // setters apply the same rule against their own table lengths.
          if (titleStyle < 0 || titleStyle >= BannerViewFactory.titleIds.length) {
              titleStyle = 0;
          }

          this.titleStyle = titleStyle;
      }

      public final void setButtonStyle(int buttonStyle) {
          if (buttonStyle < 0 || buttonStyle >= BannerViewFactory.bodyIds.length) {
              buttonStyle = 0;
          }

          this.buttonStyle = buttonStyle;
      }

      public final void setColorScheme(int colorScheme) {
          if (colorScheme < 0 || colorScheme >= BannerRenderers.colorSchemes.length) {
              colorScheme = 0;
          }

          this.colorScheme = colorScheme;
      }

      public final void setDesignStyle(int designStyle) {
          if (designStyle < 0 || designStyle >= BannerRenderers.styles.length) {
              designStyle = 0;
          }

          this.designStyle = designStyle;
      }

      public final void setAppDesign(int appDesign) {
          // appDesign has a fixed range of 0 to 3, so 4 or -1 become 0.
          if (appDesign < 0 || appDesign >= 4) {
              appDesign = 0;
          }

          this.appDesign = appDesign;
      }

      public final void setAdId(AdId adId) {
          // A non-banner id is logged to the debug log and to the system log under the AppBrain
          // tag, then stored as null; a null id is accepted as is.
          if (adId != null && !adId.isBanner()) {
              String invalidIdWarning = "Ad id \'" + adId + "\' is not a banner id. Using no ad id instead.";
              DebugLog.error(invalidIdWarning);
              Log.println(Log.ERROR, "AppBrain", invalidIdWarning);
              this.adId = null;
          } else {
              this.adId = adId;
          }

      }

      /**
       * A null attribute set leaves every field unchanged.
       */
      public final void readAttributes(AttributeSet attrs, boolean useDefaults) {
          if (attrs != null) {
              appDesign = attrs.getAttributeIntValue("http://schemas.android.com/apk/lib/com.appbrain", "appDesign", -1);
              // These go through readAttribute, so with useDefaults false any of them missing from
              // the XML gets a random valid index.
              colorScheme = readAttribute(attrs, useDefaults, "colors", BannerRenderers.colorSchemes.length);
              titleStyle = readAttribute(attrs, useDefaults, "title", BannerViewFactory.titleIds.length);
              buttonStyle = readAttribute(attrs, useDefaults, "button", BannerViewFactory.bodyIds.length);
              designStyle = readAttribute(attrs, useDefaults, "design", BannerRenderers.styles.length);
              // The ad id is read only when defaults are off, and goes through setAdId so a
              // non-banner id is rejected as it would be from code.
              if (!useDefaults) {
                  String adId = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.appbrain", "adid");
                  if (adId != null) {
                      this.setAdId(AdId.fromString(adId));
                  }
              }
          }

      }

      /**
       * Replaces the RESPONSIVE defaults; values are stored without checks.
       */
      public final void setSize(AdSize3.AdSizeType widthMode, AdSize3.AdSizeType heightMode) {
         this.widthMode = widthMode;
         this.heightMode = heightMode;
      }

      public final void setTracking(boolean enabled, String data) {
         this.trackingEnabled = enabled;
         this.trackingData = data;
      }

      /**
       * The BannerConfig constructor reads the callback through this getter, so whatever is set
       * before build is what the config keeps.
       */
      public final AdCallback getCallback() {
          return this.callback;
      }
   }
}
