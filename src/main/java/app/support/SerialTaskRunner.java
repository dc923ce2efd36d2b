/*
 * Runs posted runnables one at a time, each inside its own BackgroundTask, and touches the queues
 * only on the main thread: post and postDelayed switch to it, and onPostExecute runs there.
 * postDelayed keys its timer by the task itself. When a run finishes, onPostExecute clears
 * currentTask and starts the next queued runnable.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class SerialTaskRunner {
	private final Handler handler = new Handler(Looper.getMainLooper());
	final Map delayedTasks =
			new HashMap();
	private BackgroundTask currentTask;
	final Queue pending = new LinkedList();
	final Runnable processNext = new Runnable() {
		@Override
		public void run() {
			runNext();
		}
	};
	final boolean postToHandler;

	public SerialTaskRunner() {
		postToHandler = true;
	}

	/**
	 * Returns early while a task is in flight; the finishing task calls this again, so the queue
	 * drains in order.
	 */
	final void runNext() {
		if (currentTask != null) {
			return;
		}
		final Runnable next = (Runnable) pending.poll();
		if (next == null) {
			return;
		}
		currentTask = new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				next.run();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				currentTask = null;
				runNext();
			}
		};
		currentTask.execute(new Void[0]);
	}

	public void post(final Runnable task) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				pending.add(task);
				if (postToHandler) {
					AppEnvironment.instance().postIdle(processNext);
				} else {
					runNext();
				}
			}
		});
	}

	public void postDelayed(final Runnable task, final long delay) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				{
					// Reposting the same runnable cancels its pending timer instead of adding a
					// second one.
					Runnable previous = (Runnable) delayedTasks.remove(task);
					if (previous != null) {
						handler.removeCallbacks(previous);
					}
				}
				Runnable delayed = new DelayedRunnable(SerialTaskRunner.this, task);
				delayedTasks.put(task, delayed);
				handler.postDelayed(delayed, delay);
			}
		});
	}
}
