/*
 * Stores an install referrer delivered by broadcast into app preferences.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appbrain.core.k1_2;

import app.support.AppContext;

public class ReferrerReceiver extends BroadcastReceiver {
   /**
    * Any Throwable from storing is swallowed, so a failure never escapes the receiver.
    */
   public void onReceive(Context context, Intent intent) {
      String ref = intent.getStringExtra("referrer");

      try {
         storeReferrer(context, ref, intent);
      } catch (Throwable ignored) {
      }
   }

   /**
    * A null referrer does nothing. Otherwise the value is saved under "ref" only when k1_2.k()
    * returns null, with k1_2.d() called before each k1_2 use.
    */
   public static void storeReferrer(Context context, String referrer, Intent source) {
      if (referrer != null) {
         k1_2.d();
         if (k1_2.k() == null) {
            k1_2.d();
            AppContext.save(AppContext.getInstance().getPreferences().edit().putString("ref", referrer));
         }

      }
   }

}
