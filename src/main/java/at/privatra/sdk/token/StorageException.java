/*
 * Package-private checked exception carrying a message and optionally a cause.
 */
package at.privatra.sdk.token;

class StorageException extends Exception {

    StorageException(String message) {
        super(message);
    }

    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
