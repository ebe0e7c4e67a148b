/*
 * Runs one unit of work per instance and sends each stage to the right thread. The FutureTask
 * built in the constructor calls doInBackground with the params that executeOnExecutor stores. Its
 * done hook posts the outcome through one shared main-looper Handler, where finish picks
 * onCancelled or onPostExecute and then marks the task FINISHED. publishProgress posts through the
 * same Handler. Status goes from PENDING to RUNNING on execute and to FINISHED after the callback,
 * so an instance can run only once.
 */
package org.welvovan.android.bitmap;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own AsyncTask: doInBackground runs on a pool thread, onPreExecute on the caller's
 * thread, onProgressUpdate and onPostExecute (or onCancelled, once cancelled) on the main thread.
 * Tasks run side by side unless an executor is given.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

	public enum Status { PENDING, RUNNING, FINISHED }

	/**
	 * Shared by every pool thread across the process, so the cached pool names its threads #1, #2
	 * and so on as it creates them.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger();
	public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTaskEx #" + threadCount.incrementAndGet());
			// Daemon threads do not keep the VM from exiting while they sit idle in the cached
			// pool.
			t.setDaemon(true);
			return t;
		}
	});

	private static Handler sHandler;

	/**
	 * Synchronized so that threads calling at the same time on first use still share one Handler;
	 * it is bound to the main looper, so posted runnables run on the main thread whichever thread
	 * posts them.
	 */
	private static synchronized Handler getHandler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}

	/**
	 * Volatile because the caller and the main thread write these while pool threads read them.
	 */
	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled = false;
	private Params[] mParams;
	private final FutureTask<Result> mFuture;

	public AsyncTaskEx() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// Pool threads are reused, so this lowered priority stays on the thread for later
				// tasks too.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					// done runs only after the future has completed, so get does not block; after
					// a cancel it throws CancellationException and result stays null.
					result = get();
				} catch (InterruptedException e) {
					// treated as cancelled below
				} catch (ExecutionException e) {
					// This throws on the thread that ran done, so postResult is skipped and
					// neither onPostExecute nor onCancelled runs.
					throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
					// cancelled: onCancelled follows
				}
				postResult(result);
			}
		};
	}

	private void postResult(final Result result) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				finish(result);
			}
		});
	}

	private void finish(Result result) {
		// Reads the flag, not the future's state, so a cancel() that comes after doInBackground
		// returned but before this runnable runs still leads to onCancelled.
		if (isCancelled())
			onCancelled();
		else
			onPostExecute(result);
		mStatus = Status.FINISHED;
	}

	public final Status getStatus() {
		return mStatus;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag stays set even when the future had already completed and cancel returns false,
		// so finish can still choose onCancelled.
		mCancelled = true;
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	public final AsyncTaskEx<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (mStatus != Status.PENDING)
			throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
		mStatus = Status.RUNNING;
		onPreExecute();
		// Assigned before exec.execute, which hands the future to another thread where call reads
		// mParams.
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Checked only when posting, so an update already posted still reaches onProgressUpdate
		// after a cancel.
		if (!isCancelled()) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}
}
