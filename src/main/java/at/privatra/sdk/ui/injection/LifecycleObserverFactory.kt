/*
 * Creates the lifecycle observer and subscribes it to process lifecycle events before handing it
 * to Koin; the injection parameters go unused.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ProcessLifecycleOwner

import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserverImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LifecycleObserverFactory : (Scope, ParametersHolder) -> LifecycleObserverImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LifecycleObserverImpl {
        // The observer follows the lifecycle of the whole process.
        return LifecycleObserverImpl().also {
            // Because registration happens inside the factory, each instance it builds is
            // subscribed. A subscriber added late still receives the events up to the current
            // state.
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
        }
    }

    companion object {
        val instance = LifecycleObserverFactory()
    }
}
