/*
 * PIN screen: a text input with confirm and settings buttons, driven by whichever PinViewModel the
 * view model currently emits. onCreate connects the view model's navigation and message requests
 * to services made for this fragment, which onDestroy disposes, and hands the view model the
 * progress service. onViewCreated binds the title, the input's maximum length, the visibility of
 * the whole view and of the settings button to view model streams. It then calls initialize with
 * the change-PIN flag and the activity. Entered PINs and settings taps go to the current
 * PinViewModel.
 */
package at.privatra.sdk.ui.features.pin

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf

/**
 * The PIN screen: sets up a new PIN, or unlocks (or changes) the wallet's PIN.
 */
internal class BCUiPinFragment : Fragment(), KoinComponent {
    private val viewModel: BCUiPinViewModel by stateViewModel()
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val progressService: ProgressService by inject()
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        // Assigned again on every onCreate, so the view model always holds this fragment's
        // progress service.
        viewModel.progressService = progressService
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_pin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = ViewCompat.requireViewById<TextView>(view, R.id.bcui_pin_title)
        val input = ViewCompat.requireViewById<EditText>(view, R.id.bcui_pin_input)
        val settings = ViewCompat.requireViewById<Button>(view, R.id.bcui_pin_settings)
        // Read once for each view creation; later changes to the value are not observed.
        ViewCompat.requireViewById<View>(view, R.id.bcui_pin_environment_hint).visibility =
            if (viewModel.environmentHintVisible) View.VISIBLE else View.GONE
        ViewCompat.requireViewById<Button>(view, R.id.bcui_pin_confirm).setOnClickListener {
            val pin = input.text.toString()
            // The field is cleared before the PIN is passed on, so it no longer holds the digits.
            // If no PinViewModel has been emitted yet, the PIN is dropped, though the field is
            // still cleared.
            input.text.clear()
            viewModel.pinViewModel.value?.enter(pin.toByteArray())
        }
        // Does nothing while no PinViewModel has been emitted.
        settings.setOnClickListener { viewModel.pinViewModel.value?.clickSettings() }
        viewDisposables.addAll(
            viewModel.pinViewModel.observeOn(AndroidSchedulers.mainThread()).subscribe { pinViewModel ->
                title.setText(if (pinViewModel is PinSetupViewModel) R.string.bcui_pinview_setup_title else R.string.bcui_pinview_verify_title)
                // Replaces all input filters with a cap of pinLength characters: 6 for setup, or
                // the length from the config for verify.
                input.filters = arrayOf(InputFilter.LengthFilter(pinViewModel.pinLength))
            },
            viewModel.visibility.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // INVISIBLE, not GONE, so the hidden screen keeps its layout space.
                view.visibility = if (it) View.VISIBLE else View.INVISIBLE
            },
            viewModel.settingsVisible.observeOn(AndroidSchedulers.mainThread()).subscribe {
                settings.visibility = if (it) View.VISIBLE else View.GONE
            }
        )
        // Called after the subscriptions so that their first values reach the views.
        // requireArguments throws if the fragment was not made by createInstance.
        viewModel.initialize(changePin = requireArguments().getBoolean(EXTRA_CHANGE_PIN), activity = requireActivity())
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposed in onDestroy, matching the subscriptions made in onCreate.
        navigationService.dispose()
        messageService.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CHANGE_PIN = "EXTRA_CHANGE_PIN"

        /**
         * The flag selects change-PIN mode in initialize.
         */
        fun createInstance(changePin: Boolean): BCUiPinFragment =
            BCUiPinFragment().apply { arguments = Bundle(1).apply { putBoolean(EXTRA_CHANGE_PIN, changePin) } }
    }
}
