/*
 * Shows a screen for buying at a vending machine: a title and account from the arguments, a status
 * line, a machine name field with a connect button, and a product chooser as a child fragment. The
 * fragment forwards the typed name to its view model and mirrors the view model's status relay.
 * The view model asks the Bluetooth provider for Bluetooth, takes the first card from the card
 * repository, and connects through the BlueBuy repository. It also turns purchase results from the
 * event bus into status texts.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.bluebuy.BCUiBluebuyEventOnResult
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductFragmentImpl
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import timber.log.Timber

/**
 * BlueBuy: buying at a vending machine with an account. Connects to the machine the user names
 * once Bluetooth is available, then lets the user choose a product.
 */
internal class BCUiBluebuyFragment : Fragment(), KoinComponent {
    /**
     * Resolved lazily, on first use in onViewCreated, after InjectionModules.init has run in
     * onCreate.
     */
    private val viewModel: BCUiBluebuyViewModel by stateViewModel()
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, and so before anything reads viewModel.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_bluebuy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_bluebuy_title).text = requireArguments().getString(EXTRA_TITLE)
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_bluebuy_account).text = requireArguments().getString(EXTRA_ACCOUNT)
        val status = ViewCompat.requireViewById<TextView>(view, R.id.bcui_bluebuy_status)
        // Updates arrive on the main thread, and the relay replays the current status, so a
        // recreated view shows it at once.
        viewDisposables.add(viewModel.status.observeOn(AndroidSchedulers.mainThread()).subscribe { status.setText(it) })
        val machine = ViewCompat.requireViewById<EditText>(view, R.id.bcui_bluebuy_machine)
        // Leading and trailing spaces are removed from the name; an empty name is passed on as it
        // is.
        ViewCompat.requireViewById<View>(view, R.id.bcui_bluebuy_connect).setOnClickListener { viewModel.connect(machine.text.toString().trim()) }
        if (savedInstanceState == null) {
            // Only on first creation; after a restore the fragment manager brings back the earlier
            // child, so no second one is added.
            childFragmentManager.beginTransaction().replace(R.id.bcui_bluebuy_products, ChooseProductFragmentImpl()).commit()
        }
    }

    override fun onDestroyView() {
        // Drops this view's subscriptions so they stop updating old text views; clear keeps the
        // container usable for the next view.
        viewDisposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_ACCOUNT = "EXTRA_ACCOUNT"

        /**
         * onViewCreated calls requireArguments, which throws IllegalStateException when no
         * arguments were set; this factory sets both extras.
         */
        fun createInstance(title: String, accountName: String) = BCUiBluebuyFragment().apply {
            arguments = Bundle(2).apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_ACCOUNT, accountName)
            }
        }
    }
}

internal class BCUiBluebuyViewModel(
    private val application: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val bluebuyRepository: BlueBuyRepository,
    private val providerRepository: ProviderRepository
) : ViewModel() {
    /** What the screen tells the user, as a string resource. */
    val status: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.string.bcui_blueBuy_machine_hint)

    /**
     * Lives as long as the view model, so purchase results become status texts even while no view
     * is attached.
     */
    private val disposable = notificationRepository.events.ofType(BCUiBluebuyEventOnResult::class.java).subscribe {
        status.accept(if (it.success) R.string.bcui_blueBuy_product_dropped else R.string.bcui_blueBuy_failed)
    }

    /** Connects to the machine [bleSsid] once Bluetooth is available, to pay with the wallet's first card. */
    fun connect(bleSsid: String) {
        // With no Bluetooth provider, the call ends here after showing the Bluetooth-required
        // message.
        val bluetooth = providerRepository.bluetoothProvider ?: return status.accept(R.string.bcui_bluetooth_required_message)
        status.accept(R.string.bcui_blueBuy_connecting)
        // The first lambda starts the connection; the trailing one shows the Bluetooth-required
        // message.
        bluetooth.requestBluetooth({
            viewModelScope.launch {
                try {
                    // Takes the first card of the latest loaded list. A list that was never
                    // loaded, or an empty one, throws, and the catch below turns that into the
                    // failed status.
                    val card = cardRepository.cards.value?.firstOrNull() ?: throw IllegalStateException("No card")
                    bluebuyRepository.connect(bleSsid, card.id)
                    status.accept(R.string.bcui_blueBuy_choose_product)
                } catch (e: Exception) {
                    Timber.e(e)
                    status.accept(R.string.bcui_blueBuy_failed)
                }
            }
        }) { status.accept(R.string.bcui_bluetooth_required_message) }
    }

    override fun onCleared() {
        // Stops listening for purchase results when the view model goes away.
        disposable.dispose()
        super.onCleared()
    }
}
