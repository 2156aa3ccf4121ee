package at.privatra.sdk.token

import android.content.Context
import at.privatra.sdk.token.BCTokenManager.Environment

/**
 * The domain represents the base entity within the system landscape, allowing external systems to distinguish between domains.
 */
enum class BCDomain {
    /**
     * The BCE domain.
     */
    BCE,

    /**
     * The BCN domain.
     */
    BCN;

    /**
     * Provide the endpoint for the given [Environment]; all domains currently share the BCN endpoints.
     * @param context the context used for getting the correct endpoint string
     * @param environment the environment for the endpoint to be set
     */
    protected fun getBaseEndpoint(context: Context, environment: Environment): String =
        when (environment) {
            // The result depends only on environment, never on which domain constant is used. The
            // `when` covers every Environment value, so a new value needs a branch here.
            Environment.SANDBOX -> context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_sandbox)
            Environment.STAGING -> context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_staging)
            Environment.PRODUCTION -> context.getString(R.string.privatra_sdk_token_base_endpoint_bcn_production)
        }
}
