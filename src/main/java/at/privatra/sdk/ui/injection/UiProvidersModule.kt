/*
 * Registers three UI provider singletons in a Koin module, each bound under its interface, so
 * every caller of that interface shares one implementation.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

internal object UiProvidersModule {
    val instance: Module.() -> Unit
        get() = {
            single<BCUiSettingsProvider> {
                // Only the context comes from androidContext(), which fails if the Koin
                // application was started without an Android context. All the repositories and the
                // lifecycle observer are looked up by their declared parameter types.
                BCUiSettingsProviderImpl(
                    context = androidContext(),
                    notificationRepository = get(),
                    userRepository = get(),
                    pinRepository = get(),
                    lifecycleObserver = get(),
                    cardRepository = get(),
                    settingsRepository = get()
                )
            }
            single<BCUiLoadingViewProvider> {
                BCUiLoadingViewProviderImpl()
            }
            single<BCUiCardProvider> {
                // This provider depends only on the card repository, which is the same type that
                // is also injected into the settings provider above.
                BCUiCardProviderImpl(
                    cardRepository = get()
                )
            }
        }
}
