/*
 * Holds interstitial ad settings in volatile fields, so a value written on one thread is seen by
 * readers on others. Each field is read and written on its own, and no update covers several
 * fields at once. The constructor sets SMART mode and theme and FULLSCREEN display. Mediator is
 * "unity" only when l1_2.p() is true, and stays null otherwise. The setters for mediator, listener
 * and display type return this so calls can be chained, while setAdId returns nothing.
 */
package app.ads;

import com.appbrain.core.l1_2;

public class AdConfig {
   private volatile AdConfig.AdsMode adsMode;
   private volatile String mediator;
   private volatile AdId adId;
   private volatile InterstitialListener listener;
   private volatile AdConfig.DisplayType displayType;
   private volatile AdConfig.Theme theme;

   public AdConfig() {
      this.adsMode = AdConfig.AdsMode.SMART;
      this.theme = AdConfig.Theme.SMART;
      this.displayType = AdConfig.DisplayType.FULLSCREEN;
      if (l1_2.p()) {
         this.mediator = "unity";
      }

   }

   public AdId getAdId() {
      return this.adId;
   }

   public String getMediator() {
      return this.mediator;
   }

   public InterstitialListener getListener() {
      return this.listener;
   }

   public AdConfig.DisplayType getDisplayType() {
      return this.displayType;
   }

   public AdConfig.Theme getTheme() {
      return this.theme;
   }

   public AdConfig.AdsMode getAdsMode() {
      return this.adsMode;
   }

   public void setAdId(AdId adId) {
      this.adId = adId;
   }

   public AdConfig setMediator(String mediatorId) {
      // The stored value is whatever l1_2.o returns for the given id, which need not be the id
      // itself.
      this.mediator = l1_2.o(mediatorId);
      return this;
   }

   public AdConfig setListener(InterstitialListener listener) {
      this.listener = listener;
      return this;
   }

   public AdConfig setDisplayType(AdConfig.DisplayType displayType) {
      this.displayType = displayType;
      return this;
   }

   public static enum DisplayType {
      FULLSCREEN,
      DIALOG;
   }

   public static enum Theme {
      SMART,
      LIGHT,
      DARK;
   }

   public static enum AdsMode {
      SMART,
      MORE_APPS,
      SINGLE_APP;
   }
}
