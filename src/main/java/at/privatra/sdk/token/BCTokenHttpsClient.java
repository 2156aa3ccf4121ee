/*
 * Sends the token SDK's REST calls over HTTPS and turns each reply into a response object. Every
 * request method except getSecurityMode first asks the session whether the device is registered.
 * Each then points the shared template at a host with applyRootUrl, builds headers with
 * buildHeaders, sends through requestSecureSync and passes the reply to checkResponse, which
 * throws on any status other than 200 or 201. Registered calls carry a signature made with the
 * Android Keystore key named by certificateSpec; unregistered calls carry a Bearer header.
 * rootHost is written by applyRootUrl and read by buildHeaders, so each call applies its host
 * before building headers.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private client; one instance holds the template, the current root host and the cached
 * user agent, and every request method changes that shared root URL before sending.
 */
class BCTokenHttpsClient {

    /**
     * Single template for all calls; its root URL is replaced by applyRootUrl on nearly every
     * request, so the last call decides where the next unconfigured send would go.
     */
    private final BCRestTemplate restTemplate;

    /**
     * Optional override for the staging base endpoint; only used when the environment is STAGING
     * and the value is non-empty, and then it wins over the BCN domain replacement.
     */
    private final String stagingBaseEndpoint;
    private final BCTokenManager.Environment environment;
    private final Context context;
    /**
     * Source of the registration state and the key id; both reads can throw BCTokenException,
     * which is caught and turned into defaults.
     */
    private final NotificationStore session;

    /**
     * Sent as the X-Language header by its enum name; stays DE until setLanguage is called.
     */
    private BCLanguage language = BCLanguage.DE;

    /**
     * Only BCDomain.BCN changes the host; any other value or null keeps the environment's base
     * endpoint.
     */
    private final BCDomain domain;

    /**
     * Goes into the X-Sdk-Host header and is null until setSdkHost runs.
     */
    private String sdkHost;
    /**
     * Built lazily in buildHeaders and rebuilt while it is null or at most 10 characters long.
     */
    private String userAgent;
    /**
     * Sent as X-Device-ID on every request; getCertificate takes its own deviceId parameter for
     * the path, which shadows this field.
     */
    private final String deviceId;

    /**
     * Names the Keystore aliases; buildHeaders reads its private key alias to sign, so until
     * setCertificateSpec is called the signing step fails inside its try and the signature part
     * stays empty.
     */
    private BCRestRequestCertificateSpec certificateSpec;

    /** The host of the root URL applied last, which the signed string names. */
    private String rootHost;

    protected BCTokenHttpsClient(Context context, BCTokenManager.Environment environment, String stagingBaseEndpoint, BCDomain domain,
                                 String deviceId, NotificationStore session) {
        // The SDK environment maps to the template's environment by enum name, so both enums must
        // keep matching constant names or valueOf throws IllegalArgumentException.
        this.restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        this.context = context;
        this.environment = environment;
        this.stagingBaseEndpoint = stagingBaseEndpoint;
        this.domain = domain;
        this.session = session;
        // Sets an initial root URL and rootHost from the certificate host; deviceId is assigned
        // after, which is harmless because applyRootUrl does not read it.
        applyRootUrl(getDefaultHost());
        this.deviceId = deviceId;
    }

    /**
     * Host used for certificate and client registration calls; unlike getHostFor it starts from
     * getHostCA and never strips "-api".
     */
    private String getDefaultHost() {
        String host = environment.getHostCA(context);
        // The staging override returns at once, so the BCN domain replacement below never applies
        // on staging with a custom endpoint.
        if (environment == BCTokenManager.Environment.STAGING && stagingBaseEndpoint != null && stagingBaseEndpoint.length() > 0) {
            // Replaces the staging base endpoint text from the string resource with the override;
            // if the host does not contain that text it comes back unchanged.
            return host.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), stagingBaseEndpoint);
        }
        if (domain != null && domain == BCDomain.BCN) {
            // Swaps the environment's base endpoint for the BCN one inside the host string; a host
            // without that substring is returned as is.
            host = host.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
        }
        return host;
    }

    /**
     * Any session error is treated as not registered. The request then goes out with a Bearer
     * header and the "-api" host.
     */
    private boolean isRegistered() {
        try {
            // Read fresh on each request, so a registration completing between calls switches the
            // next call to signed headers and the registered host.
            return session.isRegistered();
        } catch (BCTokenException e) {
            // assume not registered
            return false;
        }
    }

    /**
     * Keeps rootHost in step with the template's root URL; buildHeaders signs rootHost, so the
     * host signed and the host called agree only if this runs before buildHeaders in the same
     * call.
     */
    private void applyRootUrl(String host) {
        rootHost = host;
        // Every path passed to BCRestRequest is relative to this "/v1" root, which is why the
        // signed request target is built as "/v1/" plus the permalink.
        restTemplate.setRootUrl("https://" + host + "/v1");
    }

    /**
     * Requests the wallet menu, optionally restricted to a single card.
     */
    protected BCTokenDtoCardMenu getWalletMenu(String uuid, String cardId) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        // Host is chosen from the same registered flag passed to buildHeaders, so a signed request
        // always goes to the stripped host and a Bearer request to the "-api" host.
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        // A null or empty card id leaves params empty, so the query string is "" and the signed
        // target is just "/v1/wallet/menu".
        if (!TextUtils.isEmpty(cardId)) {
            params.put("card_id", cardId);
        }

        // The query string is appended only to the signed permalink; the params map itself is
        // handed to the request, whose GET encoding must produce the same query for the signature
        // to match.
        final BCRestRequest request = new BCRestRequest("wallet/menu", BCRestRequestMethod.GET,
                buildHeaders(registered, uuid, BCRestRequestMethod.GET.name(), "wallet/menu"
                        + buildQueryString(params), null), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        // checkResponse must run first: it throws for non-2xx replies, so fromJson only ever
        // parses a 200 or 201 body.
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Fetches the client certificate for the given id.
     */
    protected CardRegistrationResponse getCertificate(String uuid, String deviceId) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        // Uses the certificate host rather than getHostFor, so this call keeps "-api" even when
        // the headers are signed.
        applyRootUrl(getDefaultHost());

        // This request is built without certificateSpec, unlike most calls; signing in
        // buildHeaders still reads the field.
        final BCRestRequest request = new BCRestRequest("certificates/" + deviceId, BCRestRequestMethod.GET,
                buildHeaders(registered, uuid, BCRestRequestMethod.GET.name(), "certificates/" + deviceId, null), null);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new CardRegistrationResponse(response);
    }

    /**
     * Requests the onboarding data for the given callback URL.
     */
    protected OnboardingDto getOnboarding(final String uuid, String callbackUrl) throws BCRestHttpRequestException,
            JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        // Always added, even when null; buildQueryString then writes "callback_url=" with no value
        // into the signed target.
        params.put("callback_url", callbackUrl);

        final BCRestRequest request = new BCRestRequest("onboarding", BCRestRequestMethod.GET,
                buildHeaders(registered, uuid, BCRestRequestMethod.GET.name(), "onboarding" + buildQueryString(params), null), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new OnboardingDto(response);
    }

    /**
     * Requests the app- and environment-specific URL.
     */
    protected AppSwitchHostDto getAppSwitchHost(String uuid, String appId) throws BCRestHttpRequestException, JSONException, TokenException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        // appId is lowercased with the default locale in both the path and the signed permalink; a
        // null appId throws NullPointerException before any request is made.
        final BCRestRequest request = new BCRestRequest("appswitch/host/" + appId.toLowerCase(), BCRestRequestMethod.GET,
                buildHeaders(registered, uuid, BCRestRequestMethod.GET.name(), "appswitch/host/" + appId.toLowerCase(), null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new AppSwitchHostDto(response);
    }

    /**
     * Registers a client using the given CSR.
     */
    protected CardRegistrationResponse registerClient(String csr, String anonHostUserId) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        // Registration goes to the certificate host like getCertificate, and also without
        // certificateSpec on the request.
        applyRootUrl(getDefaultHost());
        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("csr", csr);
        // An empty or null user id is sent as an empty string, so the key is always present in the
        // body.
        params.put("anon_host_user_id", TextUtils.isEmpty(anonHostUserId) ? "" : anonHostUserId);
        final BCRestRequest request = new BCRestRequest("clients", BCRestRequestMethod.POST,
                buildHeaders(registered, "", BCRestRequestMethod.POST.name(), "clients", params), params);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardRegistrationResponse(response);
    }

    /**
     * Request a claim-token for loyalty card
     */
    protected BCTokenDtoLoyaltyClaimToken requestLoyaltyClaim(String deviceSme) throws BCRestHttpRequestException,
            JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("wallet/loyalty_claim", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "wallet/loyalty_claim", null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new BCTokenDtoLoyaltyClaimToken(response);
    }

    protected void setCertificateSpec(String clientCertificatePrivateKeyAlias, String clientCertificateAlias) {
        // Stores only the alias names; the key is looked up in the Android Keystore on every
        // signed request, not here.
        certificateSpec = new BCRestRequestCertificateSpec(clientCertificatePrivateKeyAlias, clientCertificateAlias);
    }

    protected void setSdkHost(String sdkHost) {
        this.sdkHost = sdkHost;
    }

    protected void rotateSecret(String deviceSme, byte[] prevSecret, byte[] nextSecret) throws
            BCRestHttpRequestException {
        final boolean registered = isRegistered();
        // Both secrets go Base64 with NO_WRAP so the encoded strings carry no line breaks into the
        // JSON body or the digest.
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // Insertion order of this LinkedHashMap is kept, so new_secret comes before prev_secret in
        // the JSON string whose SHA-256 becomes the digest.
        params.put("new_secret", Base64.encodeToString(nextSecret, Base64.NO_WRAP));
        params.put("prev_secret", Base64.encodeToString(prevSecret, Base64.NO_WRAP));

        final BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.PUT,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.PUT.name(), "wallet", params), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
    }

    /**
     * Request a claim-token for the creation of a card.
     */
    protected BCTokenDtoCardRequestToken requestCardRequestToken(String deviceSme) throws BCRestHttpRequestException,
            JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("card-requests", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "card-requests", null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new BCTokenDtoCardRequestToken(response);
    }

    /**
     * Host for the token API. When registered, every "-api" in the host is removed, so signed
     * calls go to the other host.
     */
    private String getHostFor(boolean registered) {
        // Starts from the environment's token API host, not the certificate host used by
        // getDefaultHost.
        String host = environment.getHost(context);
        if (registered) {
            // String.replace removes every occurrence, so a host like token-api.x-api.host becomes
            // token.x.host; registered calls therefore go to the host without "-api".
            host = host.replace("-api", "");
        }
        // The staging override is applied after the "-api" strip, so the resource text it searches
        // for must match the already stripped host.
        if (environment == BCTokenManager.Environment.STAGING && stagingBaseEndpoint != null && stagingBaseEndpoint.length() > 0) {
            return host.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), stagingBaseEndpoint);
        }
        if (domain != null && domain == BCDomain.BCN) {
            host = host.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
        }
        return host;
    }

    /**
     * Get the available security modes.
     */
    public BCTokenDtoSecurityMode getSecurityMode(String deviceSme) throws
            BCRestHttpRequestException, JSONException {
        // Always signed and sent to the registered host, whatever the session reports.
        applyRootUrl(getHostFor(true));

        // Passing true makes buildHeaders sign this request even before registration; without a
        // key the signature part is empty but the Signature header is still sent.
        final BCRestRequest request = new BCRestRequest("mode_select", BCRestRequestMethod.GET,
                buildHeaders(true, deviceSme, BCRestRequestMethod.GET.name(), "mode_select", null), null, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return BCTokenDtoSecurityMode.Companion.fromJson(response.getResponseBody());
    }

    protected CardRegistrationResponse rotateKey(String deviceSme, String csr)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // The CSR goes both into the body and, through params, into the signed digest.
        params.put("csr", csr);

        final BCRestRequest request = new BCRestRequest("key_rotation", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "key_rotation", params), params, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardRegistrationResponse(response);
    }

    /**
     * Get a list of available tutorial messages.
     */
    protected BCTokenDtoTutorial getTutorial(String deviceSme)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("tutorial", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "tutorial", null), null, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return BCTokenDtoTutorial.Companion.fromJson(response.getResponseBody());
    }

    protected CardDetail getCard(String deviceSme, String cardId)
            throws BCRestHttpRequestException, JSONException, TokenException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        // cardId is concatenated raw into both the path and the signed target; a null value yields
        // "cards/null".
        final BCRestRequest request = new BCRestRequest("cards/" + cardId, BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "cards/" + cardId, null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        // Parses the body as a JSON object directly, so an array or empty body throws
        // JSONException after a successful status.
        return new CardDetail(new JSONObject(response.getResponseBody()));
    }

    /**
     * Sets the language sent with each request
     *
     * @param language the language
     */
    protected void setLanguage(BCLanguage language) {
        // Takes effect from the next request, since buildHeaders reads the field each time.
        this.language = language;
    }

    /**
     * Returns the payment processing success URL
     *
     * @param deviceSme the registered device to do the request for
     */
    public BCTokenDtoWebViewUrl getPaymentSuccessUrl(String deviceSme)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("vas_webview/payment_success/current", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "vas_webview/payment_success/current", null), null, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Registers a new wallet with the given secret.
     *
     * @throws BCRestHttpRequestException
     * @throws JSONException
     */
    protected RegistrationResponse registerWallet(String deviceSme, byte[] secret) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));
        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // NO_WRAP Base64 keeps the secret on one line; the same params map feeds both the body and
        // the digest.
        params.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));

        final BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "wallet", params), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new RegistrationResponse(response);
    }

    /**
     * Returns the timeline URL which can be used inside a WebView
     *
     * @param deviceSme the registered device to do the request for
     */
    public BCTokenDtoWebViewUrl getTimeline(String deviceSme)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("vas_webview/timeline", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "vas_webview/timeline", null), null, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Returns the discover URL which can be used inside a WebView
     *
     * @param deviceSme the registered device to do the request for
     */
    public BCTokenDtoWebViewUrl discover(String deviceSme)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("vas_webview/discover", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "vas_webview/discover", null), null, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Requests the menus of the wallet.
     */
    protected BCTokenDtoCardMenu getWalletMenus(String deviceSme) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("wallet/menus", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "wallet/menus", null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Deletes the whole wallet
     */
    protected void deleteWallet(String deviceSme) throws BCRestHttpRequestException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        // DELETE with a null payload, so a signed call hashes the empty string for its digest.
        final BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.DELETE,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.DELETE.name(), "wallet", null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
    }

    /**
     * Creates a wallet with the given secret, migrating a previous wallet by its migration code.
     */
    protected RegistrationResponse migrateWallet(String deviceSme, byte[] newWalletSecret, byte[] migrationCode) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("secret", Base64.encodeToString(newWalletSecret, Base64.NO_WRAP));
        // The migration code bytes become a String with the platform default charset, unlike the
        // secret, which is Base64-encoded.
        params.put("migration_code", new String(migrationCode));

        final BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "wallet", params), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new RegistrationResponse(response);
    }


    /**
     * Requests the current state of the wallet.
     */
    protected CardsResponse getWallet(final String deviceSme, final BCUnlockType unlockType)
            throws BCRestHttpRequestException, JSONException, TokenException {
        final boolean registered = isRegistered();
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        // A null unlock type or one with an empty name leaves params empty, so the signed target
        // is plain "wallet".
        String unlockTypeName = (unlockType == null ? null : unlockType.getUnlockTypeName());

        if (!TextUtils.isEmpty(unlockTypeName)) {
            // Replaces the empty map with a new empty one before adding the single key; the result
            // is the same as adding to the original.
            params = new LinkedHashMap<>();

            params.put("pin_entry_mode", unlockTypeName);
        }

        // Host is applied after params are built; any order works as long as it precedes
        // buildHeaders, which reads rootHost.
        applyRootUrl(getHostFor(registered));
        final BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "wallet"
                        + buildQueryString(params), null), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new CardsResponse(response);
    }

    /**
     * Deletes an existing card.
     */
    protected void deleteCard(String deviceSme, String cardUuid) throws BCRestHttpRequestException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final BCRestRequest request = new BCRestRequest("cards/" + cardUuid, BCRestRequestMethod.DELETE,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.DELETE.name(), "cards/" + cardUuid, null), null, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
    }

    /**
     * Requests the portal for the given deep link.
     * @param deviceSme the registered device to do the request for
     * @param portalDeepLink the portal screen to request
     * @param cardId the card to which this action applies
     * @param callbackUrl URL to which portal will redirect once done
     */
    protected OnboardingDto openPortal(String deviceSme, BCPortalDeepLink portalDeepLink, String cardId, String callbackUrl)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // Both keys are always added; a null card id becomes "card_id=" in the signed query while
        // the map still holds null.
        params.put("card_id", cardId);
        params.put("callback_url", callbackUrl);

        // A missing deep link falls back to NONE so getPortalDeepLink can be called without a null
        // check.
        if (portalDeepLink == null) {
            portalDeepLink = BCPortalDeepLink.NONE;
        }

        // Example: deep link path "x", card "c1" and callback "a b" sign
        // "/v1/portal/x?card_id=c1&callback_url=a+b", as URLEncoder turns the space into a plus.
        final BCRestRequest request = new BCRestRequest("portal/" + portalDeepLink.getPortalDeepLink(), BCRestRequestMethod.GET,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.GET.name(), "portal/" + portalDeepLink.getPortalDeepLink()
                        + buildQueryString(params), null), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new OnboardingDto(response);
    }

    /**
     * Create a Session for the indicated card.
     */
    protected SessionResponse createSession(String deviceSme, byte[] secret, String cardId,
                                            String state, String storedBarcodes, LinkedList<TimestampedId> usedTokens)
            throws BCRestHttpRequestException, JSONException, TokenException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
        params.put("card_id", cardId);
        // A null state is sent as "new", so the server always receives a current value.
        params.put("current", state == null ? "new" : state);
        // stored_barcodes is put even when null, and the same map is used for both the body and
        // the digest.
        params.put("stored_barcodes", storedBarcodes);
        // Each entry goes as its JSON object; a null list leaves the key out.
        params.put("used_tokens", usedTokens == null ? null : new JSONArray(BCTokenJsonUtil.toJsonArray(usedTokens)));

        final BCRestRequest request = new BCRestRequest("sessions", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "sessions", params), params, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new SessionResponse(response);
    }

    /**
     * Pays an order with the given code and token.
     */
    protected ApproveResult payOrder(String deviceSme, String code, String jws, int tipAmount, String cardId) throws
            BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", code);
        //noinspection SpellCheckingInspection
        payload.put("token", jws);
        // The tip amount is sent as a decimal string, not a JSON number; the digest hashes that
        // string form.
        payload.put("tip_amount", "" + tipAmount);
        // The card id is sent under the key "state", not "card_id".
        payload.put("state", cardId);

        final BCRestRequest request = new BCRestRequest("orders/pay", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "orders/pay", payload), payload, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ApproveResult(response);
    }


    /**
     * Approves an order with the given code.
     */
    protected void approveOrder(String deviceSme, String code, int tipAmount, String cardId) throws
            BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", code);
        // Same string form and "state" key as payOrder, so both calls hash the card id under the
        // same field.
        payload.put("tip_amount", "" + tipAmount);
        payload.put("state", cardId);

        final BCRestRequest request = new BCRestRequest("orders/approve", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "orders/approve", payload), payload, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * Acknowledge amount or abort or amount modification scenario.
     */
    protected void acknowledgeOrder(String deviceSme, final String reference, BCAcknowledgeType ackValue) throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        // A null ackValue throws NullPointerException here, before any request is made.
        payload.put("ack", ackValue.getValue());

        // The reference is used as the whole relative path; concatenating with "" turns a null
        // reference into the path "null" instead of throwing.
        final BCRestRequest request = new BCRestRequest("" + reference, BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "" + reference, payload), payload, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
    }

    /**
     * Confirm the given state of a merchant token.
     */
    protected void confirmMerchantToken(String deviceSme, String merchantToken, String state)
            throws BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        final LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("merchant_token", merchantToken);
        // Lowercased with the default locale; a null state throws NullPointerException before the
        // request.
        payload.put("state", state.toLowerCase());

        final BCRestRequest request = new BCRestRequest("merchant_tokens/confirm", BCRestRequestMethod.POST,
                buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(), "merchant_tokens/confirm", payload), payload, certificateSpec);
        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
    }

    /**
     * Sends a qr-code and token to the backend.
     */
    protected BCTokenQRCodeResponse requestQrCode(String deviceSme, String qrCode, String jws, String miniAppId) throws
            BCRestHttpRequestException, JSONException {
        final boolean registered = isRegistered();
        applyRootUrl(getHostFor(registered));

        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("qr_code", qrCode);
        payload.put("token", jws);

        // add optional mini-app id header, if available
        LinkedHashMap<String, String> headers = buildHeaders(registered, deviceSme, BCRestRequestMethod.POST.name(),
                "qr_code", payload);

        // Only a null id skips the header; an empty string is still sent.
        if (null != miniAppId) {
            headers.put("x-mini-app-id", miniAppId);
        }

        final BCRestRequest request = new BCRestRequest("qr_code", BCRestRequestMethod.POST,
                headers, payload, certificateSpec);

        final BCRestResponse response = restTemplate.requestSecureSync(request);

        checkResponse(response);
        return new BCTokenQRCodeResponse(response);
    }

    private void checkResponse(BCRestResponse response) throws BCRestHttpRequestException {
        if (response == null) {
            // A missing response becomes an exception with code -1 so callers see one exception
            // type for every failure.
            throw new BCRestHttpRequestException(-1, "Received REST response was null.");
        }
        final int responseCode = response.getResponseCode();
        //Request was either successful or the server has created a new resource
        if (responseCode == 200 || responseCode == 201) {
            return;
        }
        String errorCode = null;
        try {
            // Example: status 400 with body {"errors":[{"code":"E1"}]} throws (400, "E1"); a
            // non-JSON body or no errors array leaves errorCode null.
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("errors")) {
                JSONArray errors = json.getJSONArray("errors");
                if (errors.length() > 0) {
                    // Only the first error's code is used; later entries are ignored.
                    JSONObject error = errors.getJSONObject(0);
                    if (!error.isNull("code")) {
                        errorCode = error.getString("code");
                    }
                }
            }
        } catch (JSONException e) {
        }
        if (errorCode == null) {
            // Falls back to the HTTP response message, which can itself be null.
            errorCode = response.getResponseMessage();
        }
        throw new BCRestHttpRequestException(responseCode, errorCode);
    }

    /**
     * Builds the full header map for one request: a signed Authorization or a Bearer token, then
     * device, language, user agent, time and theme headers; the map is mutable so callers such as
     * requestQrCode can add more.
     */
    private LinkedHashMap<String, String> buildHeaders(final boolean registered, final String deviceSme, final String httpMethod, final String permalink
            , final LinkedHashMap<String, Object> payload) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // Insertion order is kept by the LinkedHashMap, so headers are added in the order written
        // here.
        headers.put("Accept", "application/json");

        if (registered) {
            // after registration every request is signed with the client's private key
            //region build digest
            MessageDigest messageDigest;

            String digest;
            try {
                // A new digest instance per call, so the reset on the next line has no prior state
                // to clear.
                messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.reset();
                // Example: a null payload hashes the empty string; a payload {"csr":"X"} hashes
                // the UTF-8 bytes of the JSON text {"csr":"X"}; either result is Base64 without
                // line breaks, prefixed with "sha-256=".
                digest = "sha-256=" + Base64.encodeToString(null == payload ? messageDigest.digest("".getBytes(StandardCharsets.UTF_8)) : messageDigest.digest(new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            } catch (Exception ex) {
                // On any hashing or JSON failure the digest stays empty, which later drops the
                // digest line from the signed string and the Digest header.
                BCLog.e("BCTokenHttpsClient", "Error while applying hash transformation.");
                digest = "";
            }
            //endregion

            final long unixTimestampNumberSeconds = System.currentTimeMillis() / 1000;

            //region build string to sign

            //Keyword "Signature" followed by the key's id
            StringBuilder authorization = new StringBuilder();
            authorization.append("Signature ");
            // The key id follows directly without quotes, unlike the signature and algorithm
            // values.
            authorization.append("keyId=");

            String keyId = "";

            try {
                // A session error leaves keyId empty, so the header then reads "keyId=,
                // signature=...".
                keyId = session.getKeyId();
            } catch (BCTokenException ignored) {
            }

            // The signed string must match the sent request exactly. It holds the lowercase
            // method, "/v1/" plus permalink, the created seconds, the host of the root URL the call
            // applied (rootHost) and the digest. Callers append the query string to permalink, so a
            // GET to wallet/menu with card_id=abc signs "(request-target): get
            // /v1/wallet/menu?card_id=abc". The created value is read once, so the signed line and
            // the created= field always agree.
            authorization.append(keyId);
            //Keyword "signature=" followed by the string representation of this signature in BASE64 format.
            authorization.append(", signature=\"");
            //Request-target followed by the method being used in lowercase (e.g. "get" or "post"),
            // followed by a space, the path and query of the request.
            String signatureString = "(request-target): " + httpMethod.toLowerCase() + " /v1/" + permalink +
                    //Newline character
                    "\n" +
                    //Keyword "(created)": ":" followed by the unix timestamp number in seconds since epoch
                    "(created): " + unixTimestampNumberSeconds +
                    //Newline character
                    "\n" +
                    //Keyword "host": ":" followed by the host name that will be called by the request
                    "host: " + rootHost +
                    //Newline character
                    "\n" +
                    //Keyword "digest:", followed by the lowercase algorithm name and the Base64 encoded hash of the body
                    "digest: " + digest;
            // without a digest the digest line is left out
            if (digest.isEmpty()) {
                // Same lines as above minus the digest, so the signed string and the headers list
                // below stay in step.
                signatureString = "(request-target): " + httpMethod.toLowerCase() + " /v1/" + permalink +
                        //Newline character
                        "\n" +
                        //Keyword "(created)": ":" followed by the unix timestamp number in seconds since epoch
                        "(created): " + unixTimestampNumberSeconds +
                        //Newline character
                        "\n" +
                        //Keyword "host": ":" followed by the host name that will be called by the request
                        "host: " + rootHost;
            }

            //endregion

            //region sign manually!

            String signature = "";

            try {
                // The key lives in the Android Keystore and is loaded per request; load(null) is
                // the form that store needs.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Any failure here, including a null certificateSpec, a missing alias (null key)
                // or a wrong key type, is caught below and leaves the signature empty.
                PrivateKey privateKey = (PrivateKey) ks.getKey(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
                Signature sig;
                // EC keys sign with SHA512withECDSA; every other algorithm is assumed to be RSA
                // and signed with PSS padding.
                if (privateKey.getAlgorithm().equals("EC")) {
                    sig = Signature.getInstance("SHA512withECDSA");
                } else {
                    sig = Signature.getInstance("SHA512withRSA/PSS");
                }
                sig.initSign(privateKey);
                // Signs exactly the UTF-8 bytes of signatureString, so any later change to method,
                // target, time, host or digest would break verification.
                sig.update(signatureString.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                // A failed signature is logged and the request still goes out with an empty
                // signature value.
                BCLog.e("BCTokenHttpsClient", "Failed to create signature.", e);
            }

            //endregion

            authorization.append(signature);

            //Double quote followed by the algorithm, set to: hs2019
            authorization.append("\", ");
            // Example full value: Signature keyId=K, signature="S", algorithm="hs2019", created=T,
            // headers="(request-target) (created) host digest".
            authorization.append("algorithm=\"hs2019\", ");
            //created: followed by a unix timestamp number in seconds since epoch
            authorization.append("created=" + unixTimestampNumberSeconds);

            // list the signed headers
            if (digest.isEmpty()) {
                // Must match the lines actually signed; the empty-digest case omits digest in both
                // places.
                authorization.append(", headers=\"(request-target) (created) host\"");
            } else {
                authorization.append(", headers=\"(request-target) (created) host digest\"");
            }

            headers.put("Authorization", authorization.toString());
            if (!digest.isEmpty()) {
                // The Digest header is sent only when a digest exists, matching the headers list
                // in the signature.
                headers.put("Digest", digest);
            }
        } else {
            // before registration a bearer token is used
            headers.put("Authorization", "Bearer " + deviceSme);
        }

        // Example: a default locale de_AT becomes "de-AT" in the header.
        headers.put("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
        // Null until setSdkHost is called, in which case the header is put with a null value.
        headers.put("X-Sdk-Host", sdkHost);
        headers.put("X-Device-ID", deviceId);

        // cache the user-agent
        if (userAgent == null || userAgent.length() <= 10) {
            StringBuilder ua = new StringBuilder();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // Apps without a label resource fall back to the non-localized label, which is assumed
            // non-null here.
            String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
            PackageManager manager = context.getPackageManager();
            String appVersion = null;
            String appVersionCode = "0";
            try {
                // versionName can be null, which then prints as "null" in the agent; the code
                // stays "0" if the package lookup fails.
                appVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;
                // Uses the deprecated int versionCode, so the long version code's high bits are
                // not included.
                appVersionCode = "" + manager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                BCLog.e("BCTokenHttpsClient", "Failed to get app version name and/or code.");
            }

            // App - Version
            ua.append(appName + " " + appVersion + "#" + appVersionCode + " | ");

            // SDK - Version
            ua.append("BCSDK 6.5.8#60508" + " | ");

            // OS - Version
            ua.append("Android " + Build.VERSION.SDK_INT + "#build" + Build.ID + ", ");

            // Manufacturer / Model
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // startsWith is case-sensitive, so a model starting with the manufacturer in another
            // case gets the manufacturer prefixed again.
            if (model.startsWith(manufacturer)) {
                // Example: "samsung Jupiter" -> "Samsung Jupiter"
                ua.append(Character.toUpperCase(model.charAt(0)) + model.substring(1).replaceAll("\\|", " "));
            } else {
                // prefix the model with the manufacturer
                ua.append((manufacturer + " " + model).replaceAll("\\|", " "));
            }
            userAgent = ua.toString();
        }
        // Set on every request from the cached value.
        headers.put("User-Agent", userAgent);

        //X-Timestamp (example: 1456839737202)
        headers.put("X-Timestamp", "" + System.currentTimeMillis());

        //X-Language
        headers.put("X-Language", language.name());
        //Headers required for the theming functionality

        Boolean isDeviceSettingsDarkTheme;
        // check if app theme uses the system default (UNSPECIFIED == -100 or FOLLOW SYSTEM == -1)
        int defaultNightMode = AppCompatDelegate.getDefaultNightMode();
        // only check UiMode if we actually used the DEFAULT ThemeMode flag
        if (defaultNightMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
                || defaultNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            //check configuration for night mode
            isDeviceSettingsDarkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } else {
            // Force the use of day/night mode by specifically setting them
            // over using the AppCompatDelegate.setDefaultNightMode
            switch (defaultNightMode) {
                case AppCompatDelegate.MODE_NIGHT_YES:
                    isDeviceSettingsDarkTheme = true;
                    break;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    isDeviceSettingsDarkTheme = false;
                    break;
                // Battery-saver mode also defers to the current configuration, since the system
                // applies it there.
                case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                    //check configuration for night mode
                    isDeviceSettingsDarkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    break;
                // Any other night mode value is treated as light theme.
                default:
                    Log.d("BCTokenHttpsClient", "Cant determine night mode, undefined mode detected: ${getDefaultNightMode()}");
                    isDeviceSettingsDarkTheme = false;
            }
        }

        // Always sends exactly one x-theme header, either dark or light.
        if (isDeviceSettingsDarkTheme) {
            headers.put("x-theme", "dark");
        } else {
            headers.put("x-theme", "light");
        }

        return headers;
    }

    /**
     * Turns params into a query string that starts with "?", or "" for an empty map; the result is
     * only used inside signed permalinks.
     */
    private String buildQueryString(LinkedHashMap<String, Object> params) {
        StringBuilder builder = new StringBuilder();

        try {
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The first entry is prefixed with "?" and each later one with "&", in the map's
                // insertion order.
                if (first) {
                    builder.append("?");
                    first = false;
                } else {
                    builder.append("&");
                }

                // Example: {"card_id":"a b","x":null} gives "?card_id=a+b&x=" since URLEncoder
                // uses form encoding and null values write nothing after "=".
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append("=");

                if (entry.getValue() == null) {
                    builder.append("");
                } else {
                    // Values are encoded from toString, so non-string values such as numbers are
                    // sent in their Java text form.
                    builder.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }

        return builder.toString();
    }
}
