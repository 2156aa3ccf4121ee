/*
 * Payment screen with two modes, chosen by whether a confirmation came in the arguments. With one,
 * a confirm panel shows a title, a message, and approve and cancel buttons. Without one, the
 * wallet panel shows the embedded card fragment and the scan and BlueBuy buttons. onCreate copies
 * the confirmation into the view model and routes the view model's navigation requests through
 * NavigationService, which is disposed in onDestroy. Once the view model emits true on
 * vasWebViewReady, the confirm panel is hidden, the web view fragment is put in its place, and
 * LoadVasWebViewCoroutine is started.
 */
package at.privatra.sdk.ui.features.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf

/**
 * The payment screen. Without a confirmation it is the wallet: the cards, with scan and BlueBuy;
 * with one, what the merchant asks for, with approve and cancel buttons.
 */
internal class BCUiPaymentFragmentImpl : Fragment(), KoinComponent {
    val viewModel: BCUiPaymentViewModel by stateViewModel()
    /**
     * Created for this fragment, since the fragment is passed as the Koin parameter.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }
    /**
     * Created on first use and kept for the fragment's life, so view re-creations reuse the same
     * web view fragment.
     */
    val vasWebViewFragment by lazy { BCUiWebViewFragment() }
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        // Read from the arguments on every onCreate, so the mode survives re-creation. A missing
        // or null entry gives the wallet mode.
        viewModel.confirmation = arguments?.getSerializable(EXTRA_CONFIRMATION)
        navigationService.subscribeViewRequest(viewModel.viewRequest)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_payment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // For a payment, the amount is in hundredths and is formatted with Locale.ROOT, so 1234
        // always shows as "12.34" with a point. A merchant token falls back to its merchant name
        // when it has no title. Any other value gives null, which empties the text.
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_payment_title).text = when (val state = viewModel.confirmation) {
            is PaymentStateConfirm -> getString(R.string.bcui_payment_confirm_title, state.merchantName.orEmpty(),
                String.format(Locale.ROOT, "%.2f", state.amount / 100.0), state.currency.orEmpty())
            is PaymentStateMerchantTokenConfirm -> state.title ?: state.merchantName
            else -> null
        }
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_payment_message).text = when (val state = viewModel.confirmation) {
            is PaymentStateConfirm -> state.message
            is PaymentStateMerchantTokenConfirm -> state.message
            else -> null
        }
        // Any non-null confirmation counts, even a type not matched above. In that case the
        // confirm panel shows with an empty title and message.
        val confirming = viewModel.confirmation != null
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_confirm).visibility = if (confirming) View.VISIBLE else View.GONE
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_wallet).visibility = if (confirming) View.GONE else View.VISIBLE
        // All four listeners are set in both modes, including on buttons whose panel is hidden.
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_approve).setOnClickListener { ModelActionLambda(viewModel)() }
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_cancel).setOnClickListener { viewModel.cancel() }
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_scan).setOnClickListener { RequestCameraPermissionLambda(viewModel)() }
        ViewCompat.requireViewById<View>(view, R.id.bcui_payment_bluebuy).setOnClickListener {
            AccountChooserNavigationLambda(viewModel, getString(R.string.bcui_blueBuy_account))()
        }
        // The card fragment is added only in wallet mode and only on a first creation; after
        // re-creation the fragment manager restores it.
        if (!confirming && savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.bcui_payment_cards, BCUiCardFragment()).commit()
        }
        // vasWebViewReady is a BehaviorRelay that starts as false, and the filter drops false. A
        // view created after an approval gets the replayed true and does the swap again.
        viewDisposables.add(viewModel.vasWebViewReady.filter { it }.observeOn(AndroidSchedulers.mainThread()).subscribe {
            ViewCompat.requireViewById<View>(view, R.id.bcui_payment_confirm).visibility = View.GONE
            // commitNow attaches the web view fragment before the load coroutine below starts.
            childFragmentManager.beginTransaction().replace(R.id.bcui_payment_vas, vasWebViewFragment).commitNow()
            // The coroutine runs in the view's lifecycle scope and is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch { LoadVasWebViewCoroutine(this@BCUiPaymentFragmentImpl).load() }
        })
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposed in onDestroy, not with the view, because the subscription was made in onCreate.
        navigationService.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CONFIRMATION = "EXTRA_CONFIRMATION"

        /**
         * A null confirmation is allowed and opens the wallet mode.
         */
        fun createInstance(confirmation: Serializable?): BCUiPaymentFragmentImpl =
            BCUiPaymentFragmentImpl().apply {
                arguments = Bundle(1).apply { putSerializable(EXTRA_CONFIRMATION, confirmation) }
            }
    }
}
