package at.privatra.sdk.ui.business.settings

import android.content.Context
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.utils.coroutines.awaitResult

/**
 * Holds the SDK's configuration and fetches SDK-wide content from the token SDK.
 */
internal interface SettingsRepository {
    var config: BCUiConfig

    /** Items the host adds to the settings menu. */
    var additionalSettingItems: List<BCCardMenuSectionItem>

    suspend fun requestTutorial(): BCTutorial?
}

internal class SettingsRepositoryImpl(
    context: Context,
    private val bcTokenManager: BCTokenManager
) : SettingsRepository {
    override lateinit var config: BCUiConfig
    override var additionalSettingItems: List<BCCardMenuSectionItem> = emptyList()

    override suspend fun requestTutorial(): BCTutorial? =
        awaitResult<BCTutorial?> { bcTokenManager.requestTutorial(it) }
}
