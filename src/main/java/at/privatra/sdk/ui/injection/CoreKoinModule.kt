/*
 * Declares the core Koin bindings as a Module extension lambda, each registered as a single so one
 * instance is shared per container. Every definition hands its scope and parameters to a
 * definition or factory object rather than building the instance inline.
 */
package at.privatra.sdk.ui.injection

import android.content.SharedPreferences

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository

import org.koin.core.module.Module

/**
 * Singles are created on first lookup, so declaration order does not matter. CardRepository also
 * needs NotificationService and DeviceService, which are not bound here and must come from another
 * module. Parameters passed to a get reach a single only when it is first created.
 */
internal val coreKoinModule: Module.() -> Unit = {

    single<SharedPreferences> { SharedPreferencesDefinition.Instance(this, it) }
    single<BCTokenManager> { BCTokenManagerDefinition.Instance(this, it) }
    single<BCBluetoothManager> { BCBluetoothManagerDefinition.Instance(this, it) }

    single<ProviderRepository> { ProviderRepositoryImplDefinition.Instance(this, it) }
    single<SettingsRepository> { SettingsRepositoryImplDefinition.Instance(this, it) }
    single<UserRepository> { UserRepositoryImplDefinition.Instance(this, it) }
    single<NotificationRepository> { NotificationRepositoryImplDefinition.Instance(this, it) }
    single<PinRepository> { PinRepositoryImplDefinition.Instance(this, it) }
    single<CardRepository> { CardRepositoryFactory.instance(this, it) }
    single<BlueBuyRepository> { BlueBuyRepositoryDefinition.instance(this, it) }
}
