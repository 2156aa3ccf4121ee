package at.privatra.sdk.ui.presentation.viewservices

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Requests a view model raises for its view; a view service subscribes to them.
 */
interface ViewRequest<T : Any> {
    val requests: Observable<T>
}

class ViewRequestImpl<T : Any> : ViewRequest<T> {
    private val relay = PublishRelay.create<T>()

    override val requests: Observable<T> = relay

    fun raise(request: T) = relay.accept(request)
}
