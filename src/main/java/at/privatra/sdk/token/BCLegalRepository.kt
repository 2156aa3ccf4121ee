/*
 * Keeps the legal information synced from a remote endpoint into the NotificationStore and decides
 * whether it must be shown again. Construction builds the REST template from the provider's URL
 * and starts a background fetch. It also registers a listener that fetches again each time the app
 * returns to the foreground. Each successful fetch maps the response through the provider and
 * saves it to the session. The version checks then compare that stored copy with the accepted
 * version. The companion holds one instance, so create must run before getInstance.
 */
package at.privatra.sdk.token

import at.privatra.sdk.core.BCBackgroundTask
import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.core.network.BCRestRequest
import at.privatra.sdk.core.network.BCRestRequestMethod
import at.privatra.sdk.core.network.BCRestTemplate
import at.privatra.sdk.token.libraries.com.sjl.util.Foreground

internal class BCLegalRepository(
    customLegalProvider: BCCustomLegalProvider?,
    private val session: NotificationStore,
    environment: BCTokenManager.Environment
) {
    /**
     * When no custom provider is given, the default provider supplies both the URL and the
     * response mapping.
     */
    private val legalProvider: BCCustomLegalProvider =
        customLegalProvider ?: BCDefaultLegalProvider()
    private val restTemplate: BCRestTemplate

    init {
        // The environment is matched by enum name. valueOf throws if BCRestTemplate.Environment
        // has no constant with that name.
        restTemplate = BCRestTemplate.Builder.create(
                BCRestTemplate.Environment.valueOf(environment.name)
        ).apply { setRootUrl(legalProvider.legalUrl) }
        startSync()

        try {
            // re-sync the legal information whenever the app comes back to the foreground
            Foreground.get().addListener(object : Foreground.Listener {
                override fun onBecameForeground() {
                    startSync()
                }
                override fun onBecameBackground() {}
            })
        } catch (e: Exception) {
            // If attaching fails, it is only logged, and syncing then happens only at construction
            // and on explicit calls.
            BCLog.e(TAG, "Failed to attach foreground listener.")
        }
    }

    /**
     * Example: stored version 3 with accepted version 2 returns the stored legal. Stored 2 with
     * accepted 2 returns null unless the state is SDK_NEW. If nothing is stored, both branches
     * return null.
     */
    fun getLegalForState(sdkState: BCSdkState): BCLegal? {
        val legal = session.storedLegal
        val incomingLegalVersion = legal?.version ?: -1
        return if (incomingLegalVersion <= session.acceptedVersion && sdkState != BCSdkState.SDK_NEW) {
            null
        } else {
            legal
        }
    }

    /**
     * Does nothing when nothing is stored, so the accepted version stays unchanged.
     */
    fun acceptCurrentVersion() {
        val legal = session.storedLegal
        if (legal != null) {
            session.acceptedVersion = legal.version
        }
    }

    val dataPrivacyUrl: String?
        get() = session.storedLegal?.dataPrivacyUrl

    fun startSync() {

        // Both outcomes are ignored here. A successful fetch takes effect only through the
        // saveLegal call inside requestLegal.
        val callback = object : BCTokenManager.BCTokenResultCallback<BCLegal> {
            override fun onError(e: BCTokenException) {}
            override fun onResult(result: BCLegal) {}
        }

        object : BCBackgroundTask<Void, Void, BCLegal>() {
            override fun handleBackground(vararg params: Void?): BCLegal = requestLegal()

            override fun handleError(error: Exception) {
                // javaClass here is the anonymous task, so the log names that class.
                BCLog.e("BCTokenManager - Failed to request " + javaClass.name, error.message)
                callback.onError(BCTokenInternalException())
            }

            override fun handleResult(result: BCLegal) {
                callback.onResult(result)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Fetches the legal information and hands it to the callback.
     */
    fun syncLegal(callback: BCTokenManager.BCTokenResultCallback<BCLegal>) = callback.request { requestLegal() }

    /**
     * Runs synchronously on the caller's thread, so startSync and syncLegal call it off the main
     * thread.
     */
    private fun requestLegal(): BCLegal {
        try {
            val response = restTemplate.requestSync(BCRestRequest(null, BCRestRequestMethod.GET, null, null))
            // The exception for a non-200 code is caught below like any other failure.
            if (response.responseCode != 200) {
                throw BCRestHttpRequestException("Request failed with code " + response.responseCode + ".")
            }

            val legal = legalProvider.mapLegalUrlResponse(response.responseBody)
            session.saveLegal(legal)
            return legal
        } catch (e: Exception) {
            BCLog.e(TAG, "Failed to sync legal information.", e)
        }
        // Reached only after a failure. Every cause, whether HTTP, mapping or saving, ends as this
        // generic exception, and only the log keeps the original.
        throw Exception("Failed to get legal information.")
    }

    companion object {

        private const val TAG = "BCLegalRepository"
        private lateinit var instance: BCLegalRepository

        @JvmStatic
        fun create(customLegalProvider: BCCustomLegalProvider?, session: NotificationStore, environment: BCTokenManager.Environment = BCTokenManager.Environment.PRODUCTION) {
            // Later calls are ignored even if they pass a different provider or environment.
            if (!::instance.isInitialized) {
                instance = BCLegalRepository(customLegalProvider, session, environment)
            }
        }

        @JvmStatic
        fun getInstance(): BCLegalRepository {
            // Throws if create has not yet run.
            if (!::instance.isInitialized) {
                throw Exception("Custom legal provider not set. Call BCTokenManager.setCustomLegalProvider() first.")
            }
            return instance
        }
    }
}
