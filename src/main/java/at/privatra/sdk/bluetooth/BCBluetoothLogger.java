package at.privatra.sdk.bluetooth;

import at.privatra.sdk.core.ILogger;

/**
 * Static logging facade.
 */
final class BCBluetoothLogger {

    /**
     * Must be set through setLogger before any other call, or the methods throw
     * NullPointerException; StepTimer's constructor already calls isLoggable.
     */
    private static ILogger logger;

    /**
     * Set Logger.
     *
     * @param l Logger
     */
    public static void setLogger(ILogger l) {
        // Shared by the whole package; the last call wins.
        logger = l;
    }

    /**
     * error.
     *
     * @param tag Tag
     * @param msg Message
     * @return int
     */
    public static int error(String tag, String msg) {
        // The return value is passed through from the logger unchanged.
        return logger.e(tag, msg);
    }

    /**
     * info.
     *
     * @param tag Tag
     * @param msg Message
     * @return int
     */
    public static int info(String tag, String msg) {
        return logger.i(tag, msg);
    }

    /**
     * Whether the given level is loggable.
     *
     * @param level Level
     * @return true if loggable
     */
    public static boolean isLoggable(int level) {
        return logger.isLoggable(level);
    }

    /**
     * debug text.
     *
     * @param tag Tag
     * @param msg Message
     * @return int
     */
    public static int debug(String tag, String msg) {
        return logger.d(tag, msg);
    }

    /**
     * info exception.
     *
     * @param tag Tag
     * @param msg Message
     * @param tr tr
     * @return int
     */
    public static int infoWithException(String tag, String msg, Throwable tr) {
        return logger.i(tag, msg, tr);
    }

}
