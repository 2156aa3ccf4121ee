package at.privatra.sdk.ui.features.payment

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import kotlinx.coroutines.launch

/**
 * The payment screen: a payment (or merchant token) the backend asks to confirm, approved by its
 * action button or cancelled.
 */
internal class BCUiPaymentViewModel(
    application: Application,
    val cardRepository: CardRepository,
    notificationRepository: NotificationRepository,
    providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val onboardingService: OnboardingService
) : ViewModel() {
    val context: Context = application
    val eventBus = notificationRepository
    val providers = providerRepository
    val viewRequest = ViewRequestImpl<NavigationRequest>()
    private val vasWebViewError: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /** A PaymentStateConfirm or a PaymentStateMerchantTokenConfirm. */
    var confirmation: Any? = null

    fun isVasWebViewError(): Relay<Boolean> = vasWebViewError

    /** The value-added-service page shown below a payment, once the backend named it. */
    private var vasUrl: String = ""

    fun getVasWebViewUrl(): String = vasUrl

    /** Emits once the backend named the page shown after an approved payment. */
    val vasWebViewReady: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /** Approves what is asked, then shows the backend's payment-success page or leaves the screen. */
    fun handleAction() = finish(approve = true)

    fun cancel() = finish(approve = false)

    private fun finish(approve: Boolean) {
        viewModelScope.launch {
            when (val state = confirmation) {
                is PaymentStateConfirm ->
                    if (approve) {
                        cardRepository.approvePayment(state)
                        vasUrl = try {
                            cardRepository.requestVasPaymentSuccessUrl()
                        } catch (e: Exception) {
                            ""
                        }
                    } else cardRepository.cancelPayment(state)
                is PaymentStateMerchantTokenConfirm ->
                    if (approve) cardRepository.approveMerchantToken(state) else cardRepository.cancelMerchantToken(state)
            }
            if (vasUrl.isEmpty()) viewRequest.raise(BackNavigationRequest()) else vasWebViewReady.accept(true)
        }
    }
}
