/*
 * Holds a shared visibility flag and, for each bound container, adds the provider's loading view
 * while the flag is true and removes it when the flag turns false. The relay starts false and
 * replays its latest value, so a container bound during a load shows the view at once.
 */
package at.privatra.sdk.ui.presentation.viewservices.progress

import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.business.provider.ProviderRepository
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Shows the loading view (from the loading view provider) while progressVisible holds true.
 */
internal interface ProgressService {
    val progressVisible: BehaviorRelay<Boolean>

    fun bind(container: ViewGroup): Disposable
}

internal class ProgressServiceImpl(private val providerRepository: ProviderRepository) : ProgressService {
    override val progressVisible: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    override fun bind(container: ViewGroup): Disposable {
        // Kept per binding, so each container tracks its own view; disposing the binding stops
        // updates but leaves a shown view in place.
        var loadingView: View? = null
        // distinctUntilChanged keeps a repeated true from replacing the view.
        return progressVisible.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe { visible ->
            loadingView?.let { container.removeView(it) }
            loadingView = if (visible) {
                // With no provider, or no view returned, nothing is added and loadingView stays
                // null.
                providerRepository.loadingViewProvider?.getLoadingView(container.context)?.also { container.addView(it) }
            } else {
                null
            }
        }
    }
}
