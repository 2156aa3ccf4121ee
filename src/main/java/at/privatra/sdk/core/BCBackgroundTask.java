/*
 * Runs handleBackground on a given executor, then posts back to the main looper, where handleError
 * gets the caught exception if one was thrown and handleResult gets the return value otherwise.
 * The exception is kept in an instance field between the two threads and never cleared, so once
 * set, any later run of the same instance also ends in handleError.
 */
package at.privatra.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Generic way to start background tasks.
 */
public abstract class BCBackgroundTask<Params, Progress, Result> {

    /**
     * Shared pool with five core threads, an idle timeout of one second and an unbounded queue.
     */
    final public static Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    final private Handler handler = new Handler(Looper.getMainLooper());
    private Exception error;

    protected abstract Result handleBackground(Params... args) throws Exception;

    protected abstract void handleError(Exception e);

    protected abstract void handleResult(Result result);

    private void runBackground(Object[] args) {

        Object result = null;
        try {
            // The argument array arrives untyped from the lambda and is cast back to Params; the
            // cast is unchecked.
            result = handleBackground((Params[]) args);
        } catch (Exception e) {
            // store the error temporarily to handle it in the ui thread
            error = e;
        }

        // A lambda needs an effectively final copy; the result is null when handleBackground
        // threw.
        Object finalResult = result;
        handler.post(() -> postResult((Result) finalResult));

    }

    @SafeVarargs
    public final void executeOnExecutor(Executor executor, final Params... args) {

        executor.execute(() -> runBackground(args));

    }

    private void postResult(Result result) {

        if (error != null) {
            handleError(error);
        } else {
            handleResult(result);
        }
    }
}
