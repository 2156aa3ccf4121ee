/*
 * Decides the root screen's navigation. The init block subscribes to the notification event bus,
 * the PIN reset signal and the foreground signal, all through subscribeIO. These raise navigation
 * requests on navigationRelay. toFirstView launches TutorialLoadCoroutine. The tutorial-finished
 * event then leads to proceedToFirstView, which shows the cards for a registered, unlocked wallet
 * and otherwise the PIN screen. PIN events show the cards, scanned and URL scheme codes request
 * payments, and payment confirmations open the payment screen. onCleared disposes all
 * subscriptions.
 */
package at.privatra.sdk.ui.features.privatra

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinChanged
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnCode
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewEventOnFinished
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.CardNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The root screen's navigation: the tutorial, then the first view for the SDK's state (PIN setup
 * for a new wallet, PIN entry while locked, the cards once unlocked), the payments the backend
 * asks to confirm, and a return to the root after an SDK reset.
 */
internal class BCUiPrivatraViewModel(
    application: Application,
    private val cardRepository: CardRepository,
    notificationRepository: NotificationRepository,
    val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    bcUiSettingsProvider: BCUiSettingsProvider,
    cardProvider: BCUiCardProvider,
    onboardingService: OnboardingService,
    pinService: PinService,
    private val lifecycleObserver: LifecycleObserver
) : ViewModel() {
    /**
     * Public so that others can raise navigation on it. Message and permission requests are
     * exposed only through their ViewRequest types.
     */
    val navigationRelay = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRelay
    private val messageRelay = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRelay
    private val permissionRelay = ViewRequestImpl<PermissionRequest>()
    val permissionRequest: ViewRequest<PermissionRequest> = permissionRelay
    val viewEventRelay = notificationRepository
    val progressState = ProgressState()
    /**
     * Set from outside; onPause does nothing while it is null.
     */
    var progressService: ProgressService? = null

    private val disposables = CompositeDisposable()
    /**
     * The last URL scheme code requested, so that repeated showCards calls request each code only
     * once.
     */
    private var requestedCode: String? = null

    init {
        // Every bus event goes to onEvent; event types it does not match are ignored.
        disposables.add(notificationRepository.events.subscribeIO { onEvent(it) })
        // On each reset signal, a new RootNavigationResetAction is built with this view model and
        // invoked.
        disposables.add(pinRepository.didReset.subscribeIO { RootNavigationResetAction(this)() })
        // the token SDK locked the wallet while the app was away: ask for the PIN again
        disposables.add(lifecycleObserver.onForeground.subscribeIO {
            // blockingFirst waits on the subscribeIO thread for the lock state. Only a registered
            // wallet is checked.
            if (pinRepository.getSdkState() == BCSdkState.SDK_REGISTERED && pinRepository.isLocked().blockingFirst()) {
                navigationRelay.raise(PinNavigationRequest())
            }
        })
    }

    fun initialize(items: List<BCCardMenuSectionItem>?) {
        // A null list is stored as an empty one.
        settingsRepository.additionalSettingItems = items.orEmpty()
    }

    fun toFirstView() {
        viewModelScope.launch(block = TutorialLoadCoroutine(this))
    }

    fun proceedToFirstView() {
        // Only a registered, unlocked wallet goes straight to the cards. Any other state,
        // including not registered, goes to the PIN screen.
        if (pinRepository.getSdkState() == BCSdkState.SDK_REGISTERED && !pinRepository.isLocked().blockingFirst()) {
            showCards()
        } else {
            navigationRelay.raise(PinNavigationRequest())
        }
    }

    /**
     * Shows the cards, then asks the backend for the payment whose code the host put into the URL
     * scheme (once per code).
     */
    private fun showCards() {
        navigationRelay.raise(CardNavigationRequest)
        // Takes the code query parameter from the configured URL scheme. A null scheme or a scheme
        // without that parameter gives null.
        val code = settingsRepository.config.urlScheme?.let { Uri.parse(it).getQueryParameter("code") }
        // requestedCode is updated before the request, so a code whose request fails is not
        // requested again.
        if (!code.isNullOrEmpty() && code != requestedCode) {
            requestedCode = code
            requestPayment(code)
        }
    }

    private fun requestPayment(code: String) {
        // A failed request is only logged; no navigation follows.
        viewModelScope.launch {
            try {
                cardRepository.requestPayment(code)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun onPause() {
        // Hides the progress when the root screen pauses.
        progressService?.progressVisible?.accept(false)
    }

    private fun onEvent(event: Any) {
        // Runs on the IO thread that delivered the event. Scanned codes skip the requestedCode
        // check, so the same code can be requested again.
        when (event) {
            BCUiTutorialViewEventOnFinished -> proceedToFirstView()
            BCUiPinViewEventOnPinCreated, BCUiPinViewEventOnPinVerified,
            BCUiPinViewEventOnPinVerifiedWithBiometrics, BCUiPinViewEventOnPinChanged -> showCards()
            is BCUiScanViewEventOnCode -> requestPayment(event.code)
            is PaymentStateConfirm -> navigationRelay.raise(PaymentNavigationRequest(event))
            is PaymentStateMerchantTokenConfirm -> navigationRelay.raise(PaymentNavigationRequest(event))
        }
    }

    override fun onCleared() {
        // Disposed rather than cleared, since this view model is finished.
        disposables.dispose()
        super.onCleared()
    }
}

/**
 * Counts the operations that show the progress; reset when the progress starts over.
 */
internal class ProgressState {
    /**
     * Only reset() in this class writes the count, and it sets it back to 0.
     */
    var running = 0
        private set

    fun reset() {
        running = 0
    }
}

/** Posted when an SDK reset brought the root screen back to its start. */
object BCUiPrivatraViewEventOnSdkReset
