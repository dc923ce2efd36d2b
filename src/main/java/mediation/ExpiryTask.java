/*
 * Delayed check that ends the placement with no fill unless the loader is destroyed or already has
 * a ready ad.
 */
package mediation;

final class ExpiryTask implements Runnable {
  final InterstitialLoader loader;

  ExpiryTask(InterstitialLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void run() {
    if (loader.destroyed || loader.queue.hasReady()) {
      return;
    }
    loader.notifyNoFill();
  }
}
