/*
 * Forwards REST-layer log calls to the ILogger given to setLogger; until it is set, every call
 * throws NullPointerException.
 */
package at.privatra.sdk.core.network;

import at.privatra.sdk.core.ILogger;

/**
 * Static logging facade of the REST layer.
 */
final class BCRestLogger {

    /**
     * One logger for the whole package; the last setLogger call wins.
     */
    private static ILogger logger;

    private BCRestLogger() {
    }

    static void setLogger(ILogger l) {
        logger = l;
    }

    static int debug(String tag, String msg) {
        return logger.d(tag, msg);
    }

    static int error(String tag, String msg) {
        return logger.e(tag, msg);
    }
}
