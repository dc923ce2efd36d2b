/*
 * Callback that is told when an ad finishes and whether it succeeded.
 */
package app.ads;

public interface AdCallback {
   void onComplete();

   void onResult(boolean success);
}
