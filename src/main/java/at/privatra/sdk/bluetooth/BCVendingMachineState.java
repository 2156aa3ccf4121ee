/*
 * Stages of a session from connecting to vending, plus failure.
 */
package at.privatra.sdk.bluetooth;

public enum BCVendingMachineState {
    TRYING_TO_CONNECT,
    CONNECTED,
    SESSION_STARTED,
    APP_PRODUCT_SELECTION,
    PRODUCT_SELECTED,
    PAYMENT_DONE,
    VENDING_COMPLETE,
    NOT_CONNECTED_DUE_TO_ERROR
}
