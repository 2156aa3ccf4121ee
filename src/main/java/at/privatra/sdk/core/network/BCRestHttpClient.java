/*
 * Runs HTTPS requests synchronously on a shared thread pool while the caller waits up to a fixed
 * timeout. executeWithTimeout submits executeRequest to the pool and records the future in
 * pendingRequests under the request's relative URL, so cancelRequest can find and interrupt it;
 * the entry is removed once the wait ends. executeRequest builds the URL and opens a connection
 * configured for the HTTP method. It then sends any JSON body and reads status, headers and body
 * into a BCRestResponse. buildQueryString supplies the URL-encoded parameters for query strings.
 */
package at.privatra.sdk.core.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helper class to execute blocking HTTP-Requests with the URL Connection.
 */
/* package */ class BCRestHttpClient {

	/**
	 * A cached pool creates threads as needed and reuses idle ones, so concurrent requests each
	 * get their own worker while their callers block in executeWithTimeout.
	 */
	private final static ExecutorService executorService = Executors
			.newCachedThreadPool(Executors.defaultThreadFactory());

	/**
	 * Keyed by the request's relative URL. Two requests with the same URL share one key, so the
	 * later one replaces the earlier future and cancelRequest reaches only the latest. Shared by
	 * every thread, so it is synchronized.
	 */
	private static Map<String, Future<BCRestResponse>> pendingRequests = Collections.synchronizedMap(new HashMap<String, Future<BCRestResponse>>());

	/**
	 * Set once in the constructor and used only when a request asks for SSL, to get a socket
	 * factory for that request's certificate spec.
	 */
	private BCRestSSLSocketFactory sslSocketFactory;

	protected BCRestHttpClient() {
		this.sslSocketFactory = new BCRestSSLSocketFactory();
	}

	protected BCRestResponse executeWithTimeout(
			final BCRestRequest request, final String rootUrl,
			final boolean useSsl, final boolean jsonBody) throws BCRestHttpRequestException {

		BCRestResponse response = null;

		// The request runs on a pool thread so the caller can bound its wait and cancel it.
		// executeRequest is static, so the client instance is passed in for its socket factory and
		// query builder.
		Future<BCRestResponse> future = executorService.submit(new Callable<BCRestResponse>() {

			@Override
			public BCRestResponse call() throws Exception {
				return executeRequest(BCRestHttpClient.this, request, rootUrl, useSsl, jsonBody);
			}
		});
		pendingRequests.put(request.getUrl(), future);

		try {
			// Waits at most 240000 ms, that is four minutes.
			response = future.get(240000, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e1) {
			// Failures inside executeRequest arrive wrapped. Its own BCRestHttpRequestException is
			// rethrown as is, which keeps any status code it carries; any other cause is reduced
			// to its string form.
			if (e1.getCause() instanceof BCRestHttpRequestException) {
				throw (BCRestHttpRequestException) e1.getCause();
			}
			throw new BCRestHttpRequestException(String.valueOf(e1.getCause()));
		} catch (Exception e1) {
			// timeout, interrupt or cancelRequest: no cause to pass on
			future.cancel(true);
			throw new BCRestHttpRequestException(e1.toString());
		} finally {
			// The two-argument remove deletes the entry only while it still maps to this future. A
			// newer request for the same URL that replaced it therefore stays cancellable.
			pendingRequests.remove(request.getUrl(), future);
		}

		return response;
	}

	protected void cancelRequest(BCRestRequest request) {
		Future<BCRestResponse> pending = pendingRequests.remove(request.getUrl());
		if (pending != null) {
			pending.cancel(true);
			BCRestLogger.debug("BCRestHttpRequestUtil",
					"request canceled: " + request.getUrl());
		}
	}


	/* package */ static BCRestResponse executeRequest(BCRestHttpClient restClient, BCRestRequest request,
													String rootUrl, boolean useSsl, boolean isJson) throws BCRestHttpRequestException {
		BCRestResponse response = null;
		HttpsURLConnection con = null;
		try {
			URL url;

			// if no relative path is given, use root URL
			if (request.getUrl() != null) {
				url = new URL(rootUrl + "/" + request.getUrl());
			} else {
				url = new URL(rootUrl);
			}

			// Used only for the debug log below; the request itself is built from the params map.
			String params = "{}";
			if (request.getParams() != null) {
				params = request.getParams().toString();
			}

			OutputStream os;
			switch (request.getMethod()) {
				case POST:
				case PUT:
					// if params are not sent as JSON body, append them as query parameters
					if (!isJson && request.getParams() != null) {
						// With isJson false, POST and PUT carry their params as a query string, as
						// requestSyncUseUrlParams asks, even though the Content-Type set below
						// still names JSON.
						url = new URL(url + "?" + restClient.buildQueryString(request.getParams()));
					}
					// The cast needs an https URL. An http root yields a plain HttpURLConnection,
					// so the cast fails while con is still null and the catch reports only the
					// message.
					con = (HttpsURLConnection) url.openConnection();

					// set header information
					if (request.getHeaders() != null) {
						for (Entry<String, String> entry : request.getHeaders()
								.entrySet()) {
							con.addRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// use the custom SSL socket factory on the connection
					if (useSsl) {
						con.setSSLSocketFactory(restClient.sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec()));
					}

					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					con.setRequestMethod(request.getMethod().getValue());
					con.setDoInput(true);
					con.setDoOutput(true);
					// The body is written before connect() below. getOutputStream already opens
					// the connection, so the later connect() has no further effect.
					if (isJson && request.getParams() != null) {
						JSONObject jsonObject = new JSONObject(request.getParams());
						os = con.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(jsonObject.toString());
						writer.flush();
						writer.close();
						os.close();
					}
					break;

				case GET:
					// if query parameter are desired, generate the query string and append to url
					if (request.getParams() != null) {
						url = new URL(url + "?" + restClient.buildQueryString(request.getParams()));
					}
					con = (HttpsURLConnection) url.openConnection();

					// set header information
					if (request.getHeaders() != null) {
						for (Entry<String, String> entry : request.getHeaders()
								.entrySet()) {
							con.addRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// use the custom SSL socket factory on the connection
					if (useSsl) {
						con.setSSLSocketFactory(restClient.sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec()));
					}

					con.setRequestProperty("Accept-Charset", "UTF-8");
					con.setRequestMethod(request.getMethod().getValue());
					break;

				// DELETE sends no parameters; they appear only in the log line, never in the URL
				// or a body.
				case DELETE:
					con = (HttpsURLConnection) url.openConnection();

					// set header information
					if (request.getHeaders() != null) {
						for (Entry<String, String> entry : request.getHeaders()
								.entrySet()) {
							con.addRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// use the custom SSL socket factory on the connection
					if (useSsl) {
						con.setSSLSocketFactory(restClient.sslSocketFactory.getSSLSocketFactory(request.getCertificateSpec()));
					}

					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestMethod(request.getMethod().getValue());
					break;
			}

			// Print request for debugging
			BCRestLogger.debug("BCRestHttpRequestUtil",
					"API Request to " + request.getMethod() + " "
							+ url.toString() + " with data " + params);
			if (request.getHeaders() != null) {
				BCRestLogger.debug("BCRestHttpRequestUtil",
						"and header: " + request.getHeaders().toString());
			}

			con.connect();

			response = new BCRestResponse(con.getResponseCode(),
					con.getResponseMessage());

			BCRestLogger.debug("BCRestHttpRequestUtil", "API Response with code: "
					+ con.getResponseCode());
			if (con.getHeaderFields() != null) {
				BCRestLogger.debug("BCRestHttpRequestUtil",
						"and header: " + con.getHeaderFields().toString());
			}
			response.setResponseHeader(con.getHeaderFields());

			InputStream is;
			// Only 200 and 201 are read from the input stream. Every other code uses the error
			// stream, which may be null, and then the response body stays unset.
			if ((con.getResponseCode() == HttpsURLConnection.HTTP_OK) || (con.getResponseCode() == HttpsURLConnection.HTTP_CREATED))
				is = con.getInputStream();
			else {
				is = con.getErrorStream();
			}

			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				String strRes = "";
				// Lines are joined without separators, so line breaks in the body are dropped.
				while ((line = reader.readLine()) != null) {
					strRes += line;
				}
				response.setResponseBody(strRes);
				BCRestLogger.debug("BCRestHttpRequestUtil", "API Response with data: "
						+ strRes);
			}

		} catch (Exception e) {
			BCRestLogger.error("BCRestHttpRequestUtil", "makeHttpURLENCODEDRequest failed");

			// con is null when building the URL or query string, or the cast, failed before a
			// connection existed, so there is no status to report.
			if (con == null) {
				throw new BCRestHttpRequestException(e.getMessage());
			}

			try {
				// Reports status and message, for example "404 Not Found". If the status itself
				// cannot be read, the original exception's message is used instead.
				throw new BCRestHttpRequestException(con.getResponseCode(),
						con.getResponseCode() + " " + con.getResponseMessage());
			} catch (IOException ex) {
				throw new BCRestHttpRequestException(e.getMessage());
			}

		} finally {
			// Runs on success and on every failure path, after the body has been read.
			if (con != null) {
				con.disconnect();
			}
		}

		return response;
	}

	/**
	 * Generates query strings from a map of parameters.
	 * @param parameters the parameters to encode
	 * @return a query string with URL encoded parameters
	 */
	private String buildQueryString(LinkedHashMap<String, Object> parameters) throws UnsupportedEncodingException {
		// Pairs are joined with & in the map's insertion order, and each key and value is
		// URL-encoded as UTF-8: {q: "a b", n: null} gives q=a+b&n=. An empty map gives an empty
		// string, so callers then leave a bare ? on the URL.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Entry<String, Object> entry : parameters.entrySet()) {
			if (first){
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append("=");
			if (entry.getValue() == null){
				sb.append("");
			} else {
				sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
