/*
 * Lists the four HTTP methods a request can use, each carrying the verb it is sent as.
 */
package at.privatra.sdk.core.network;

public enum BCRestRequestMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE");

    private final String value;

    BCRestRequestMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
