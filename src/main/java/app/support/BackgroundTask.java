/*
 * Runs doInBackground on a pool thread and hands its result to onPostExecute through the
 * main-thread handler. execute wraps the work in a FutureTask and submits it to the default
 * executor. The worker posts its own result; done() posts only when the worker never started, such
 * as after a cancel before the task ran. A fixed thread pool is the default executor, and
 * SerialExecutor chains commands one after another on top of it.
 */
package app.support;

import android.os.Process;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task instance runs once: execute moves it from PENDING to RUNNING, and the main-thread post
 * moves it to FINISHED.
 */
public abstract class BackgroundTask {
	// Minimal AsyncTask-like task runner

	private static volatile ExecutorService sDefaultExecutor;
	public enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING, /**
		 * Indicates that the task is running.
		 */
		RUNNING, /**
		 * Indicates that {@link BackgroundTask#onPostExecute} has finished.
		 */
		FINISHED,
	}
	private volatile Status status = Status.PENDING;
	/**
	 * When set, the posted callback skips onPostExecute but still marks the task FINISHED.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();

	/**
	 * Set as the worker starts, so done() can tell whether the result was already posted and avoid
	 * posting it twice.
	 */
	private final AtomicBoolean taskInvoked = new AtomicBoolean();

	private abstract static class ParamsCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}
	private final ParamsCallable worker = new ParamsCallable() {
		@Override
		public Object call() {
			taskInvoked.set(true);

			// The pool thread keeps this lowered priority for any later tasks it runs.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			//noinspection unchecked
			return postResult(doInBackground());
		}
	};

	private final FutureTask future = new FutureTask<Object>(worker) {
		@Override
		protected void done() {
			Object result = null;
			try {
				// A cancel before the worker starts posts null, so status still reaches FINISHED.
				// An exception thrown by doInBackground is rethrown, wrapped in a
				// RuntimeException.
				result = get();
			} catch (InterruptedException e) {
				return;
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				if (!taskInvoked.get()) {
					//noinspection unchecked
					postResult(null);
				}
				return;
			}

			if (!taskInvoked.get()) {
				//noinspection unchecked
				postResult(result);
			}
		}
	};

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r, "_AsyncTask #" + threadCount.getAndIncrement());
		}
	};

	/**
	 * Pool size is twice the screen layout flags value, clamped to the range 4 to 16: a value of 1
	 * gives 4 threads, 3 gives 6, and 10 gives 16.
	 */
	public static final ExecutorService THREAD_POOL_EXECUTOR =
		Executors.newFixedThreadPool(Math.min(16, Math.max(4, PlatformCompat.getInstance().getScreenLayoutFlags() * 2)),
			threadFactory);

	public static final Executor SERIAL_EXECUTOR = new SerialExecutor();


	/**
	 * Runs commands one at a time in submission order. Each wrapper schedules the next command
	 * from its finally block, and active stays non-null while one is in flight.
	 */
	private static final class SerialExecutor implements Executor {
		final LinkedList tasks = new LinkedList();
		Runnable active;

		protected synchronized void scheduleNext() {
			if ((active = (Runnable) tasks.poll()) != null) {
				sDefaultExecutor.execute(active);
			}
		}

		public synchronized void execute(final Runnable command) {
			tasks.offer(new Runnable() {
				public void run() {
					try {
						command.run();
					} finally {
						scheduleNext();
					}
				}
			});
			if (active == null) {
				scheduleNext();
			}
		}
	}


	public static void executeRunnable(Runnable r) {
		sDefaultExecutor.execute(r);
	}


	private Object postResult(final Object result) {
		MainThread.handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled.get()) {
					onPostExecute(result);
				}
				// FINISHED is set on the main thread only after onPostExecute, so status reads
				// RUNNING until that post runs.
				status = Status.FINISHED;
			}
		});
		return result;
	}

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	public final BackgroundTask execute(Object... params) {
		Executor exec = sDefaultExecutor;
		// A task runs only once; a second call throws whether the task is still running or already
		// finished.
		if (status != Status.PENDING) {
			switch (status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:" + " the task is already running."
						);

				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed "
						+ "(a task can be executed only once)"
						);
			}
		}

		status = Status.RUNNING;

		//noinspection unchecked
		worker.params = params;

		exec.execute(future);
		return this;
	}

	static {
		// Static initialisers run in textual order, so THREAD_POOL_EXECUTOR already exists here.
		// execute, executeRunnable and SerialExecutor all depend on this assignment.
		sDefaultExecutor = THREAD_POOL_EXECUTOR;
	}
}
