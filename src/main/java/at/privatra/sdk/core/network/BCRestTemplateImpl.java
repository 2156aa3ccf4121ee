/*
 * Implements BCRestTemplate on top of one BCRestHttpClient, mapping each public call to a choice
 * of SSL and of JSON body versus URL parameters. The asynchronous methods run the request in a
 * BCBackgroundTask and report to the callback. The synchronous ones block the caller and throw
 * BCRestHttpRequestException.
 */
package at.privatra.sdk.core.network;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

/* package */ class BCRestTemplateImpl implements BCRestTemplate {

	private final BCRestHttpClient httpClient;
	private String rootUrl;

	/**
	 * Sets the logger that BCRestLogger uses, at the environment's log level. rootUrl stays null
	 * until setRootUrl is called, so it must be set before any request.
	 */
	protected BCRestTemplateImpl(Environment environment) {
		Logger logger = new Logger();
		logger.setLogLevel(environment.getLogLevel());
		BCRestLogger.setLogger(logger);
		this.httpClient = new BCRestHttpClient();
	}

	@Override
	public void cancelRequest(BCRestRequest request) {
		this.httpClient.cancelRequest(request);
	}

	@Override
	public void request(BCRestRequest request, BCRestTemplateCallback callback) {
		this.sendAsync(request, false, callback);
	}

	@Override
	public void requestSecure(BCRestRequest request, BCRestTemplateCallback callback) {
		this.sendAsync(request, true, callback);
	}

	@Override
	public BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException {
		return this.sendSync(request, true, true);
	}

	@Override
	public BCRestResponse requestSync(BCRestRequest request) throws BCRestHttpRequestException {
		return this.sendSync(request, false, true);
	}

	@Override
	public BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException {
		return this.sendSync(request, false, false);
	}

	@Override
	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	/**
	 * Always sends params as a JSON body. rootUrl is read when the background work runs, not when
	 * it is queued, so a later setRootUrl can change the target of an already queued request.
	 */
	private void sendAsync(final BCRestRequest request, final boolean useSsl, final BCRestTemplateCallback callback) {
		if (callback == null) {
			throw new RuntimeException("BCRestTemplateCallback is null.");
		} else if (request == null) {
			throw new RuntimeException("BCRestRequest is null.");
		} else {
			(new BCBackgroundTask() {
				@Override
				protected Object handleBackground(Object[] objects) throws Exception {
					return httpClient.executeWithTimeout(request, rootUrl, useSsl, true);
				}

				@Override
				protected void handleResult(Object o) {
					BCRestResponse response = (BCRestResponse)o;
					if (callback != null) {
						callback.onResult(response);
					}

				}

				@Override
				protected void handleError(Exception error) {
					// Errors that are not already a BCRestHttpRequestException are wrapped with
					// their message, so the callback only ever sees that type.
					BCRestLogger.error("BCRestTemplate", error.getMessage());
					if (callback != null) {
						if (error instanceof BCRestHttpRequestException) {
							callback.onError((BCRestHttpRequestException)error);
						} else {
							callback.onError(new BCRestHttpRequestException(error.getMessage()));
						}
					}

				}

			}).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
		}
	}

	private BCRestResponse sendSync(BCRestRequest request, boolean useSsl, boolean isJson) throws BCRestHttpRequestException {
		if (request == null) {
			throw new RuntimeException("BCRestRequest is null.");
		} else {
			try {
				return this.httpClient.executeWithTimeout(request, this.rootUrl, useSsl, isJson);
			} catch (Exception e) {
				// A BCRestHttpRequestException passes through with its status code; any other
				// exception is reduced to its message.
				if (e instanceof BCRestHttpRequestException) {
					throw (BCRestHttpRequestException)e;
				} else {
					throw new BCRestHttpRequestException(e.getMessage());
				}
			}
		}
	}
}
