package at.privatra.sdk.ui.injection

import android.app.Application
import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The UI SDK's own Koin container, kept apart from any Koin the host app starts. It is built once
 * per application: later calls (fragments pass their activity) keep it, with the config and
 * providers the SDK's setters put into it.
 */
internal object InjectionModules {
    var koin: Koin? = null
        private set
    private var application: Application? = null

    @Synchronized
    fun init(context: Context) {
        val application = context.applicationContext as Application
        if (koin != null && application === this.application) return
        this.application = application
        koin = koinApplication {
            androidContext(application)
            modules(
                module(moduleDeclaration = coreKoinModule),
                module(moduleDeclaration = ServicesModule.instance),
                module(moduleDeclaration = UiProvidersModule.instance),
                module { ViewModelModule.instance(this) }
            )
        }.koin
    }
}

/**
 * A Koin component of the UI SDK: resolves from InjectionModules' container.
 */
internal interface KoinComponent : org.koin.core.component.KoinComponent {
    override fun getKoin(): Koin = checkNotNull(InjectionModules.koin) { "InjectionModules.init has not run" }
}
