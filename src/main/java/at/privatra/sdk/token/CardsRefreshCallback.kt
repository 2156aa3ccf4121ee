package at.privatra.sdk.token

import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback

/**
 * Reports a finished setup once the first wallet refresh is over, whether it succeeded or not.
 */
internal class CardsRefreshCallback(
    private val resultCallback: BCTokenResultCallback<Boolean>?
) : BCTokenResultCallback<List<BCCard>> {

    override fun onError(exception: BCTokenException) {
        BCLog.e("BCTokenManager", exception.message)
        resultCallback?.onResult(true)
    }

    override fun onResult(result: List<BCCard>) {
        resultCallback?.onResult(true)
    }
}
