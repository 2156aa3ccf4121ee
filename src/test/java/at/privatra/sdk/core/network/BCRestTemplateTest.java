/*
 * Runs BCRestTemplate against a local HTTPS server that answers with JSON echoing the TLS
 * protocol, the method, the X-Test header and the body. A path ending in "slow" opens arrived and
 * then blocks until release opens, which lets a test cancel a request that is in flight. A path
 * ending in "broken" sends a 503 and breaks off the body. setUp points the template's root at the
 * server's port under /v1. tearDown opens release before stopping the server, so no handler stays
 * blocked.
 */
package at.privatra.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AndroidKeyStoreStandIn;

// the SDK's own code, without the venue app's start
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCRestTemplateTest {

    private HttpsServer server;
    private BCRestTemplate template;
    /**
     * Counted down by the server once a "slow" request has reached the handler.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Blocks the "slow" handler until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // answers with its TLS version, the request's method, header and body
        server = TestHttpsServer.start(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // JSONObject.quote escapes each value, so any body text still yields valid JSON.
            String answer = "{\"protocol\":" + JSONObject.quote(((HttpsExchange) exchange).getSSLSession().getProtocol())
                    + ",\"method\":" + JSONObject.quote(exchange.getRequestMethod())
                    + ",\"header\":" + JSONObject.quote(exchange.getRequestHeaders().getFirst("X-Test"))
                    + ",\"body\":" + JSONObject.quote(body) + "}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("slow")) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().add("X-Answer", "yes");
            if (exchange.getRequestURI().getPath().endsWith("broken")) {
                // an answer whose chunked body breaks off
                exchange.sendResponseHeaders(503, 0);
                exchange.getResponseBody().write(bytes);
                exchange.getResponseBody().flush();
                throw new IOException("broken off");
            }
            // The exact length is sent, so this answer has a fixed-length body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        template = BCRestTemplate.Builder.create(BCRestTemplate.Environment.SANDBOX);
        template.setRootUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    @After
    public void tearDown() {
        release.countDown();
        TestHttpsServer.stop(server);
    }

    @Test
    public void getAndPostOverTls12() throws Exception {
        BCRestResponse get = template.requestSync(new BCRestRequest("items", BCRestRequestMethod.GET,
                Collections.singletonMap("X-Test", "t1"), null));
        assertEquals(200, get.getResponseCode());
        // The server sets "X-Answer" and the lookup uses "X-answer", so this also checks that the
        // header map ignores case.
        assertEquals("yes", get.getResponseHeader().get("X-answer").get(0));
        JSONObject json = new JSONObject(get.getResponseBody());
        // Also checks the TLS version that was negotiated, as reported by the server.
        assertEquals("TLSv1.2", json.getString("protocol"));
        assertEquals("GET", json.getString("method"));
        assertEquals("t1", json.getString("header"));

        // POST parameters are given as a map. The server echoes the body, and it has to parse as
        // JSON with a "name" field.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("name", "x");
        BCRestResponse post = template.requestSync(new BCRestRequest("items", BCRestRequestMethod.POST, null, params));
        json = new JSONObject(post.getResponseBody());
        assertEquals("POST", json.getString("method"));
        assertEquals("x", new JSONObject(json.getString("body")).getString("name"));
    }

    @Test
    public void failedAnswerThrowsWithItsStatus() {
        try {
            template.requestSync(new BCRestRequest("broken", BCRestRequestMethod.GET, null, null));
            // Reached only if the call did not throw.
            fail();
        } catch (BCRestHttpRequestException e) {
            // The status survives even though the body broke off mid-stream.
            assertEquals(503, e.getErrorCode());
        }
    }

    @Test
    public void cancelledRequestThrowsItsCause() throws Exception {
        BCRestRequest request = new BCRestRequest("slow", BCRestRequestMethod.GET, null, null);
        // Runs the blocking call on another thread and returns its exception as the task's value.
        FutureTask<Exception> call = new FutureTask<>(() -> {
            try {
                template.requestSync(request);
                return null;
            } catch (BCRestHttpRequestException e) {
                return e;
            }
        });
        new Thread(call).start();
        // Waits until the server holds the request, so the cancel hits a request in flight.
        arrived.await();
        // Cancels by the same request object that was passed to requestSync.
        template.cancelRequest(request);
        // The exception's message names the cause, CancellationException.
        assertTrue(call.get().getMessage().contains("CancellationException"));
    }

    @Test
    public void secureRequestTrustsTheSdkCaInTheKeyStore() throws Exception {
        // Installs AndroidKeyStoreStandIn so that the "AndroidKeyStore" type can be loaded here.
        AndroidKeyStoreStandIn.install();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Stores the local server's certificate under "test.CA", so the secure request accepts the
        // server.
        keyStore.setCertificateEntry("test.CA", TestHttpsServer.certificate());
        try {
            BCRestResponse response = template.requestSecureSync(
                    new BCRestRequest("items", BCRestRequestMethod.GET, null, null, null));
            assertEquals("TLSv1.2", new JSONObject(response.getResponseBody()).getString("protocol"));
        } finally {
            // Removed in finally, so the entry does not outlive this test even when the assertion
            // fails.
            keyStore.deleteEntry("test.CA");
        }
    }
}
