/*
 * Shows a code field and a confirm button. Confirming passes the field's text to the view model
 * and then pops this fragment off the back stack. The view model posts the trimmed code as
 * BCUiScanViewEventOnCode on the notification repository, but only when the text is not blank.
 */
package at.privatra.sdk.ui.features.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.androidx.viewmodel.ext.android.stateViewModel

/**
 * The scan screen: the code of a payment request, as the camera reads it or the user types it.
 */
internal class BCUiScanFragment : Fragment(), KoinComponent {
    private val viewModel: BCUiScanViewModel by stateViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate so the SDK's Koin container exists before anything
        // resolves from it. KoinComponent's getKoin throws while the container is unset.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val code = ViewCompat.requireViewById<EditText>(view, R.id.bcui_scan_code)
        ViewCompat.requireViewById<View>(view, R.id.bcui_scan_confirm).setOnClickListener {
            viewModel.onCode(code.text.toString())
            // The fragment pops even when the text is blank; in that case nothing is posted.
            parentFragmentManager.popBackStack()
        }
    }
}

internal class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository
) : ViewModel() {
    fun onCode(code: String) {
        // For example, "  " posts nothing, while " AB12 " is posted as "AB12".
        if (code.isNotBlank()) notificationRepository.post(BCUiScanViewEventOnCode(code.trim()))
    }
}

/** A payment request code was scanned. */
internal class BCUiScanViewEventOnCode(val code: String)
