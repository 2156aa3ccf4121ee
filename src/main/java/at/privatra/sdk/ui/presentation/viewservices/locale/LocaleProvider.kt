/*
 * Reads the supported languages from the settings repository's config and passes them to the token
 * manager, both resolved through Koin. An empty list leaves the token manager's languages as they
 * were.
 */
package at.privatra.sdk.ui.presentation.viewservices.locale

import android.content.Context
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.get

/**
 * Hands the languages the host supports (BCUiConfig.supportedLanguages) to the token SDK.
 */
internal object LocaleProvider : KoinComponent {
    fun initialize(context: Context) {
        val languages = get<SettingsRepository>().config.supportedLanguages
        if (languages.isNotEmpty()) {
            // Languages are matched by enum constant name, so each configured language needs a
            // BCLanguage constant with the same name, or valueOf throws IllegalArgumentException.
            get<BCTokenManager>().setLanguages(languages.map { BCLanguage.valueOf(it.name) })
        }
    }
}
