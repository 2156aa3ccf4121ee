/*
 * Registers the view services in a Koin module under their interface types, so callers must
 * request the interface, not a concrete class. Four bindings are factories, which build a new
 * instance on every request. Seven are singletons, which are built on first request and then
 * shared by every later lookup in that Koin application. Each binding passes its scope and the
 * caller's parameters to a matching helper that does the actual construction.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager

import org.koin.core.module.Module

internal object ServicesModule {

    /**
     * Each read of this property builds a new lambda, and nothing is registered until that lambda
     * is applied to a Module. A factory helper receives any parameters on every call. A singleton
     * helper sees only the parameters of the first request, because later requests reuse the
     * stored instance.
     */
    val instance: Module.() -> Unit
        get() = {

            /**
             * Factories
             */
            factory<NavigationService> { NavigationServiceFactory.instance(this, it) }
            factory<MessageService> { MessageServiceFactory(this, it) }
            factory<PermissionService> { PermissionServiceFactory(this, it) }
            factory<StatusBarColorManager> { StatusBarColorManagerFactory(this, it) }

            /**
             * Singletons
             */
            single<ProgressService> { ProgressServiceFactory.instance(this, it) }
            single<NotificationService> { NotificationServiceFactory.instance(this, it) }
            single<LifecycleObserver> { LifecycleObserverFactory.instance(this, it) }
            single<LocationService> { LocationServiceFactory.instance(this, it) }
            single<DeviceService> { DeviceServiceFactory.instance(this, it) }
            single<OnboardingService> { OnboardingServiceFactory.instance(this, it) }
            single<PinService> { PinServiceFactory.instance(this, it) }
        }
}
