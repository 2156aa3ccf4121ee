package at.privatra.sdk.ui.features.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository

/**
 * A plain web view screen of the SDK.
 */
internal class BCUiWebViewFragment : Fragment() {
    private var pendingUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also { webView -> pendingUrl?.let { webView.loadUrl(it) } }

    fun load(url: String) {
        pendingUrl = url
        (view as? WebView)?.loadUrl(url)
    }
}

internal class BCUiWebViewViewModel(
    private val settingsRepository: SettingsRepository,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository
) : ViewModel()

/** Whether the web views of the SDK may resume (they pause while the PIN screen is shown). */
class BCUiWebViewEventOnAllowResume(val allow: Boolean)
