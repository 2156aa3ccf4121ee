package at.privatra.sdk.core;

/**
 * Logging interface of the SDK; the signatures follow android.util.Log.
 */
public interface ILogger {

    int e(String tag, String msg);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    /**
     * @param level an android.util.Log level
     */
    boolean isLoggable(int level);
}
