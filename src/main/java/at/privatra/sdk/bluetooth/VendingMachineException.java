package at.privatra.sdk.bluetooth;

/**
 * A vending session failed; the message is meant for the user.
 */
public class VendingMachineException extends Exception {

    public VendingMachineException(String message) {
        super(message);
    }
}
