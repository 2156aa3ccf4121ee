/*
 * Immutable holder for one request, filled entirely by its constructor; the getters return the
 * fields as given. The currency symbol, the tip flag and the tip hints are stored but have no
 * getter here.
 */
package at.privatra.sdk.token;

/**
 * An order or merchant token waiting for the user's decision. orderId() is the code the answer
 * refers to.
 */
class PaymentConfirmationRequest {
    private final String code;
    /**
     * Kept as the int the creator passes, with no conversion or unit applied here.
     */
    private final int amount;
    private final String currency;
    private final String currencySymbol;
    private final String merchantName;
    private final boolean acceptTips;
    private final int[] tipHints;

    PaymentConfirmationRequest(String code, int amount, String currency, String currencySymbol, String merchantName,
                               boolean acceptTips, int[] tipHints) {
        this.code = code;
        this.amount = amount;
        this.currency = currency;
        this.currencySymbol = currencySymbol;
        this.merchantName = merchantName;
        this.acceptTips = acceptTips;
        this.tipHints = tipHints;
    }

    String orderId() {
        return code;
    }

    int amount() {
        return amount;
    }

    String currency() {
        return currency;
    }

    String merchantName() {
        return merchantName;
    }
}
