package at.privatra.sdk.bluetooth;

import at.privatra.sdk.core.network.BCRestHttpRequestException;

/**
 * The vending backend refused a call; the message is the backend's "error" text.
 */
public class BCRestBlueBuyStatusRestException extends BCRestHttpRequestException {

    public BCRestBlueBuyStatusRestException(String message) {
        super(message);
    }
}
