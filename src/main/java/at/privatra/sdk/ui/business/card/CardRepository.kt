/*
 * Bridges the token SDK's card calls and payment callbacks to the UI SDK. Suspending methods wrap
 * token SDK requests. The payment callback, registered on construction, turns backend events into
 * confirmation states and payment results posted on the event bus, and view models answer those
 * states through the approve and cancel methods. cards is the shared card list, replaced as a
 * whole on each reload. polling is the job that a merchant token request creates and a merchant
 * token update cancels.
 */
package at.privatra.sdk.ui.business.card

import android.content.Context
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCMerchantTokenMessage
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.coroutines.awaitResult
import com.jakewharton.rxrelay2.BehaviorRelay
import kotlinx.coroutines.Job

/**
 * The wallet's cards, their settings menu, and the payments and merchant tokens the backend asks
 * the user to confirm.
 */
internal interface CardRepository {
    val cards: BehaviorRelay<List<BCCard>>

    suspend fun reloadCards()
    suspend fun getCardMenu(): BCCardMenu?
    fun createSettings(menu: BCCardMenu?): List<BCCardMenuSection>?
    suspend fun removeCard(cardId: String)
    suspend fun requestPayment(code: String)
    suspend fun requestVasPaymentSuccessUrl(): String
    suspend fun approvePayment(confirmation: PaymentStateConfirm)
    suspend fun cancelPayment(confirmation: PaymentStateConfirm)
    suspend fun approveMerchantToken(confirmation: PaymentStateMerchantTokenConfirm)
    suspend fun cancelMerchantToken(confirmation: PaymentStateMerchantTokenConfirm)
}

internal class CardRepositoryImpl(
    private val context: Context,
    val tokenManager: BCTokenManager,
    val eventBus: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val notificationService: NotificationService,
    private val providerRepository: ProviderRepository,
    private val deviceService: DeviceService
) : CardRepository, BCTokenManager.BCTokenPaymentCallback {
    /**
     * Holds the latest list from reloadCards and replays it to new subscribers; it has no value
     * until the first reload.
     */
    override val cards: BehaviorRelay<List<BCCard>> = BehaviorRelay.create()

    /** Runs while a merchant token request waits for the user's answer. */
    var polling: Job = Job()

    init {
        // Makes this instance the receiver of the token SDK's payment events from construction on.
        tokenManager.setPaymentCallback(this)
    }

    override suspend fun reloadCards() {
        // The whole list is replaced, and subscribers get the new list even if it equals the old
        // one.
        cards.accept(awaitResult<List<BCCard>> { GetCardsLambda(this)(it) })
    }

    override suspend fun getCardMenu(): BCCardMenu? =
        try {
            awaitResult<BCCardMenu?> { tokenManager.requestCardMenus(it) }
        } catch (e: Exception) {
            null
        }

    /**
     * A null menu gives null. Otherwise the wallet section comes first, with the host's extra
     * items appended, followed by the card sections. For example, wallet items [A, B], extra [X]
     * and card sections [C] give [wallet(A, B, X), C]. Without a wallet section only the card
     * sections remain.
     */
    override fun createSettings(menu: BCCardMenu?): List<BCCardMenuSection>? =
        menu?.let { menu ->
            listOfNotNull(menu.walletSection?.let { it.copy(items = it.items.orEmpty() + settingsRepository.additionalSettingItems) }) +
                menu.cardSection.orEmpty()
        }

    override suspend fun removeCard(cardId: String) {
        awaitCallback { tokenManager.removeCard(cardId, it) }
    }

    /** Hands a payment request's code to the backend, which then asks to confirm the payment. */
    override suspend fun requestPayment(code: String) {
        // The response is discarded; what follows arrives later through the payment callback.
        awaitResult<BCTokenQRCodeResponse> { tokenManager.postQRCode(code, it) }
    }

    override suspend fun requestVasPaymentSuccessUrl(): String =
        awaitResult { tokenManager.requestVasPaymentSuccessUrl(it) }

    override suspend fun approvePayment(confirmation: PaymentStateConfirm) {
        // The payment identifier is the only value taken from the confirmation; the two nulls are
        // passed as they stand.
        ApprovePaymentCoroutine(null, this, confirmation.identifier, null)()
    }

    override suspend fun cancelPayment(confirmation: PaymentStateConfirm) {
        CancelPaymentCoroutine(this, confirmation, null)()
    }

    override suspend fun approveMerchantToken(confirmation: PaymentStateMerchantTokenConfirm) {
        ApproveMerchantTokenCoroutine(this, confirmation.identifier)()
    }

    override suspend fun cancelMerchantToken(confirmation: PaymentStateMerchantTokenConfirm) {
        CancelMerchantTokenCoroutine(this, confirmation)()
    }

    fun sendNotificationOnPaymentConfirmed() {
        notificationService.showNotification(context, context.getString(R.string.bcui_payment_confirmed_title))
        deviceService.notifyUser()
    }

    // region BCTokenPaymentCallback
    override fun onMerchantTokenUpdate(message: BCMerchantTokenMessage) {
        // Ends the job created by the latest merchant token confirmation request.
        polling.cancel()
    }

    override fun onPaymentDidFail(orderId: String?, code: Int, message: String?, merchantName: String?, cardId: String?) {
        eventBus.post(BCUiPaymentEventOnResult(false, message))
    }

    override fun onPaymentDidSucceed(orderId: String?, code: Int, message: String?, merchantName: String?, cardId: String?) {
        // PaymentConfirmedCallback receives the posting of the success result as a lambda,
        // together with this repository.
        PaymentConfirmedCallback({ eventBus.post(BCUiPaymentEventOnResult(true, message)) }, this)()
    }

    override fun onReceiveNotification(cardId: String?, notificationId: Long, title: String?, message: String?, type: BCNotificationType?) {
        // The title wins; without one the message is shown, or an empty text when both are null.
        notificationService.showNotification(context, title ?: message.orEmpty())
    }

    override fun onRequestMerchantTokenConfirmation(
        cardId: String?, paymentId: Long, merchantName: String?, tokenType: Int,
        title: String?, message: String?, details: String?
    ) {
        // A fresh job per request, so an earlier cancellation does not carry over to this one.
        polling = Job()
        eventBus.post(PaymentStateMerchantTokenConfirm(paymentId, cardId, merchantName, title, message))
    }

    override fun onRequestPaymentConfirmation(
        cardId: String?, paymentId: Long, pinRequired: Boolean, amount: Int, currency: String?,
        merchantName: String?, message: String?, biometricAllowed: Boolean, tokenTypes: IntArray?,
        transactionType: BCTransactionType?
    ) {
        // The confirmation state goes on the bus before the device alerts the user.
        eventBus.post(PaymentStateConfirm(paymentId, cardId, amount, currency, merchantName, message))
        deviceService.notifyUser()
    }

    override fun onTokenBurned(cardId: String?, burned: Boolean) {
        // The burned flag becomes the success flag of a result with no message.
        eventBus.post(BCUiPaymentEventOnResult(burned, null))
    }
    // endregion
}

/**
 * The outcome of a payment, as the backend reports it.
 */
internal data class BCUiPaymentEventOnResult(val success: Boolean, val message: String?)
