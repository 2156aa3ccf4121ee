/*
 * Checks that BCBackgroundTask runs handleBackground off the main thread and delivers exactly one
 * outcome, either handleResult or handleError, on the main thread. Task records the thread of each
 * step in fields and the delivered value in delivered. run starts one task on the pool executor
 * and runs the main looper until something is delivered. The resulting threads and values are then
 * compared.
 */
package at.privatra.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// the SDK's own code, without the venue app's start
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCBackgroundTaskTest {

    private final List<Object> delivered = new ArrayList<>();
    /**
     * Overwritten by each task, so it holds the most recent run's thread.
     */
    private Thread backgroundThread;
    private Thread deliveryThread;

    private class Task extends BCBackgroundTask<Integer, Void, Integer> {
        @Override
        protected Integer handleBackground(Integer... args) throws Exception {
            backgroundThread = Thread.currentThread();
            // A negative argument takes the error path. For example, 21 gives 42, while -1
            // delivers the message "negative".
            if (args[0] < 0) {
                throw new Exception("negative");
            }
            return args[0] * 2;
        }

        @Override
        protected void handleError(Exception e) {
            deliveryThread = Thread.currentThread();
            delivered.add(e.getMessage());
        }

        @Override
        protected void handleResult(Integer result) {
            deliveryThread = Thread.currentThread();
            delivered.add(result);
        }
    }

    private Object run(int arg) throws InterruptedException {
        // Cleared so that each call sees only its own task's delivery.
        delivered.clear();
        new Task().executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, arg);
        // Up to 500 rounds of 10 ms. Each idle runs the delivery the task posted to the main
        // looper.
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The background step must not have run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), backgroundThread);
        assertSame(Looper.getMainLooper().getThread(), deliveryThread);
        // Exactly one delivery shows that a task reports either its result or its error, never
        // both.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    @Test
    public void resultAndErrorArriveOnTheMainThread() throws Exception {
        assertEquals(42, run(21));
        assertEquals("negative", run(-1));
    }
}
