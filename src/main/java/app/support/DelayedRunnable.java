package app.support;

/**
 * Fires a delayed task for SerialTaskRunner: it removes the task from the delayed map, queues it,
 * then starts the next run either directly or through an idle post.
 */
final class DelayedRunnable implements Runnable {
	final SerialTaskRunner runner;
	final Runnable task;

	DelayedRunnable(SerialTaskRunner runner, Runnable task) {
		this.runner = runner;
		this.task = task;
	}

	@Override
	public void run() {
		runner.delayedTasks.remove(task);
		runner.pending.add(task);
		if (runner.postToHandler) {
			AppEnvironment.instance().postIdle(runner.processNext);
		} else {
			runner.runNext();
		}
	}
}
