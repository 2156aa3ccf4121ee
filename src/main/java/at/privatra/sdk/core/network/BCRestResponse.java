/*
 * Holds the result of one REST call: the code and message are fixed at construction, while the
 * headers and body are filled in afterwards through the setters.
 */
package at.privatra.sdk.core.network;

import java.util.List;
import java.util.Map;

public class BCRestResponse {

    private final int responseCode;
    private final String responseMessage;
    /**
     * Both the header and body fields stay null until their setters run; BaseResponse.bodyOf turns
     * a null or empty body into an empty JSON object.
     */
    private Map<String, List<String>> responseHeader;
    private String responseBody;

    public BCRestResponse(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Map<String, List<String>> getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Map<String, List<String>> responseHeader) {
        this.responseHeader = responseHeader;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
