package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Tells when the app comes back to the foreground (observes the process lifecycle); the token SDK
 * locks the wallet while the app is in the background.
 */
internal interface LifecycleObserver {
    val onForeground: Observable<Unit>
}

internal class LifecycleObserverImpl : LifecycleObserver, DefaultLifecycleObserver {
    private val foreground = PublishRelay.create<Unit>()

    override val onForeground: Observable<Unit> = foreground

    override fun onStart(owner: LifecycleOwner) = foreground.accept(Unit)
}
