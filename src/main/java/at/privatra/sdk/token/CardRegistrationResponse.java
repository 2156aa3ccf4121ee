/*
 * Parses the client registration body once, at construction, through the BaseResponse helpers and
 * keeps the privatra id, certificate id and certificate for the getters.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client registration: the privatra id, the certificate id and, once issued, the certificate (PEM).
 */
class CardRegistrationResponse {
    private final String privatraId;
    private final String certificateId;
    private final String certificate;

    /**
     * A JSONException thrown by either helper propagates out of the constructor, so no object is
     * created from a body that failed to parse.
     */
    CardRegistrationResponse(BCRestResponse response) throws JSONException {
        JSONObject json = BaseResponse.bodyOf(response);
        privatraId = BaseResponse.stringOf(json, "privatra_id");
        certificateId = BaseResponse.stringOf(json, "certificate_id");
        certificate = BaseResponse.stringOf(json, "certificate");
    }

    String getPrivatraId() {
        return privatraId;
    }

    String getCertificateId() {
        return certificateId;
    }

    String getCertificate() {
        return certificate;
    }
}
