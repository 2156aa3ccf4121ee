package at.privatra.sdk.token

import at.privatra.sdk.core.BCBackgroundTask

/**
 * Runs after each successful unlock, once the session is open.
 */
internal class PostUnlockTask(private val owner: TokenManagerImpl) : BCBackgroundTask<Void, Any, Boolean>() {

    override fun handleBackground(vararg ignore: Void?): Boolean = owner.isUnlocked

    override fun handleError(e: Exception) {
        BCLog.e("BCTokenManager", e.message)
    }

    override fun handleResult(result: Boolean) {
        BCLog.d("BCTokenManager", "Unlocked: $result")
    }
}
