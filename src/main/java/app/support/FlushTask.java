/*
 * Clears the pending flag first, so a commit arriving during the save schedules another flush.
 */
package app.support;

final class FlushTask implements Runnable {
  final ExperimentPrefs prefs;

  FlushTask(ExperimentPrefs prefs) {
    this.prefs = prefs;
  }

  @Override
  public void run() {
    prefs.flushScheduled.set(false);
    BackgroundTask.executeRunnable(prefs.flushRunnable);
  }
}
