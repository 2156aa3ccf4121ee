package at.privatra.sdk.bluetooth;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class helps to measure the runtime in multiple steps of a method.
 * Example:
 * <p>
 * stepped.configure("TAG", "assureSSE");
 * stepped.addCheckpoint("step1");
 * <step 1 execution here...>
 * stepped.addCheckpoint("step2");
 * <step 2 execution here...>
 * stepped.addCheckpoint("step3");
 * <step 3 execution here...>
 * stepped.logTimings();
 * <p>
 * Will produce this printout in the LogCat.
 * D/TAG   : assureSSE: begin
 * D/TAG   : assureSSE:      2 ms, step1
 * D/TAG   : assureSSE:      89 ms, step2
 * D/TAG   : assureSSE:      111 ms, step3
 * D/TAG   : assureSSE: end, 212 ms
 * <p>
 * Please note: Timings are only recorded if the logger is loggable at VERBOSE level.
 */
class StepTimer {
    private String tag;
    private String name;
    private boolean enabled;
    private boolean started;
    ArrayList<Long> timestamps;
    ArrayList<String> labels;

    /**
     * Constructor.
     *
     * @param tag  Tag
     * @param name Name
     */
    public StepTimer(String tag, String name) {
        configure(tag, name);
    }

    /**
     * Configure.
     *
     * @param tag  Tag
     * @param name Name
     */
    public void configure(String tag, String name) {
        this.tag = tag;
        this.name = name;
        reset();
    }

    /**
     * Reset.
     */
    public void reset() {
        // Checked again on every reset; when VERBOSE is off the lists may stay null and every
        // method returns early.
        enabled = BCBluetoothLogger.isLoggable(Log.VERBOSE);
        if (!enabled) {
            return;
        }

        if (timestamps == null) {

            timestamps = new ArrayList<Long>();
            labels = new ArrayList<String>();

        } else {

            timestamps.clear();
            labels.clear();

        }

        // The unlabelled first entry is the start time every step is measured from. The run counts
        // as started, so that entry does not reset the lists a second time.
        started = true;
        addCheckpoint(null);
    }

    /**
     * Check point.
     *
     * @param label create a check point for each step with a name.
     */
    public void addCheckpoint(String label) {
        if (!enabled) {
            return;
        }

        // The first checkpoint of a run restarts the lists, so entries from an earlier run are
        // dropped.
        if (!started) {
            started = true;
            reset();
        }

        // Milliseconds since boot, unaffected by wall clock changes.
        long elapsed = SystemClock.elapsedRealtime();
        timestamps.add(elapsed);
        labels.add(label);
    }

    /**
     * print the steps of this to console.
     */
    public void logTimings() {
        if (!enabled) {
            return;
        }

        BCBluetoothLogger.debug(tag, name + ": begin");
        long prevTime, nowTime, startTime;
        String label;
        // Example: timestamps 100, 102, 191 log steps of 2 ms and 89 ms, then end, 91 ms. With one
        // entry the loop is skipped and the total is 0 ms.
        nowTime = prevTime = startTime = timestamps.get(0);
        for (int i = 1; i < timestamps.size(); i++) {
            nowTime = timestamps.get(i);
            label = labels.get(i);
            prevTime = timestamps.get(i - 1);
            BCBluetoothLogger.debug(tag, name + ":      " + (nowTime - prevTime) + " ms, " + label);
        }
        BCBluetoothLogger.debug(tag, name + ": end, " + (nowTime - startTime) + " ms");

        // The next checkpoint starts a fresh run.
        started = false;
    }

}
