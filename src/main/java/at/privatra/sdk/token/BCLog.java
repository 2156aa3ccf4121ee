package at.privatra.sdk.token;

import at.privatra.sdk.core.ILogger;

/**
 * Static logging facade of the token SDK; it logs nothing until initialize sets the logger.
 */
final class BCLog {

    private static ILogger logger;

    private BCLog() {
    }

    static void setLogger(ILogger l) {
        // The last call wins.
        logger = l;
    }

    static int d(String tag, String msg) {
        return logger == null ? 0 : logger.d(tag, String.valueOf(msg));
    }

    static int e(String tag, String msg) {
        return logger == null ? 0 : logger.e(tag, String.valueOf(msg));
    }

    static int e(String tag, String msg, Throwable tr) {
        return e(tag, msg + ": " + tr);
    }

    static int wtf(String tag, String msg) {
        return e(tag, msg);
    }
}
