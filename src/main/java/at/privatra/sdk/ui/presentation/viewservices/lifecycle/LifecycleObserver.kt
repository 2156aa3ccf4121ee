package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Tells when the app goes to the background (observes the process lifecycle).
 */
internal interface LifecycleObserver {
    val onBackground: Observable<Unit>
}

internal class LifecycleObserverImpl : LifecycleObserver, DefaultLifecycleObserver {
    private val background = PublishRelay.create<Unit>()

    override val onBackground: Observable<Unit> = background

    override fun onStop(owner: LifecycleOwner) = background.accept(Unit)
}
