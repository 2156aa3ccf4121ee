/*
 * Filters log calls by a minimum android.util.Log level and forwards the rest to Log; a filtered
 * call returns 0.
 */
package at.privatra.sdk.core;

import android.util.Log;

/**
 * Logger that forwards to android.util.Log every message whose level is at least the log level.
 */
public class Logger implements ILogger {

    /**
     * VERBOSE is the lowest Log level, so everything is logged until setLogLevel raises it.
     */
    private int logLevel = Log.VERBOSE;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isLoggable(int level) {
        // Example: with the level at DEBUG (3), debug (3) and error (6) calls pass, while a
        // VERBOSE (2) call does not.
        return level >= logLevel;
    }

    @Override
    public int e(String tag, String msg) {
        // String.valueOf logs a null message as the text null.
        return isLoggable(Log.ERROR) ? Log.e(tag, String.valueOf(msg)) : 0;
    }

    @Override
    public int i(String tag, String msg) {
        return isLoggable(Log.INFO) ? Log.i(tag, String.valueOf(msg)) : 0;
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        return isLoggable(Log.INFO) ? Log.i(tag, String.valueOf(msg), tr) : 0;
    }

    @Override
    public int d(String tag, String msg) {
        return isLoggable(Log.DEBUG) ? Log.d(tag, String.valueOf(msg)) : 0;
    }
}
