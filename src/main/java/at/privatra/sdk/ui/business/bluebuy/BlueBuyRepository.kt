/*
 * Turns the Bluetooth SDK's listener callbacks into suspending calls for connecting to a vending
 * machine and buying from it. connect stores the card and waits for the machine's connect
 * callback, which also fills currency and products. purchase then runs three steps in order:
 * select, barcode request and pay. Each step suspends until its own callback or result arrives.
 * The three callback slots are the shared state: await fills a slot, the listener invokes it, and
 * the callback empties it again. purchase needs a prior connect, and it posts a success or failure
 * result on the event bus.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.utils.coroutines.awaitResult
import com.jakewharton.rxrelay2.BehaviorRelay
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Purchases at a vending machine ("BlueBuy") through the Bluetooth SDK, paid with a card's
 * barcode from the token SDK.
 */
internal interface BlueBuyRepository {
    val products: BehaviorRelay<List<BCVendingMachineProduct>>
    val currency: String

    /** Connects to the machine named [bleSsid]; purchases are paid with the card [cardId]. */
    suspend fun connect(bleSsid: String, cardId: String)

    /** Buys [product]; returns once the machine dropped it. */
    suspend fun purchase(product: BCVendingMachineProduct)
}

internal class BlueBuyRepositoryImpl(
    private val bluetoothManager: BCBluetoothManager,
    private val tokenManager: BCTokenManager,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository
) : BlueBuyRepository {
    /**
     * Replays the latest product list to new subscribers; it holds no value until a connection
     * succeeds.
     */
    override val products: BehaviorRelay<List<BCVendingMachineProduct>> = BehaviorRelay.create()
    override var currency: String = ""
        private set
    private var cardId: String? = null
    /**
     * Each slot holds the resume callback of the one await waiting for that listener event, or
     * null when none waits; a listener event with no waiter is dropped.
     */
    private var onConnected: ((Exception?) -> Unit)? = null
    private var onSelected: ((Exception?) -> Unit)? = null
    private var onDropped: ((Exception?) -> Unit)? = null

    init {
        // Setting the listener here routes the manager's events to this instance. Currency and
        // products are stored before onConnected runs, so connect returns with them already
        // filled.
        bluetoothManager.listener = object : BCBluetoothManager.Listener {
            override fun didConnectToVendingMachine(vendingMachine: BCVendingMachine, error: Exception?) {
                if (error == null) {
                    currency = vendingMachine.currency.orEmpty()
                    products.accept(vendingMachine.products.orEmpty())
                }
                onConnected?.invoke(error)
            }

            override fun didSelectProduct(vendingMachine: BCVendingMachine, error: Exception?) {
                onSelected?.invoke(error)
            }

            override fun didDropProduct(error: Exception?) {
                onDropped?.invoke(error)
            }
        }
    }

    override suspend fun connect(bleSsid: String, cardId: String) {
        // The card is stored before the machine answers, so purchase later pays with it.
        this.cardId = cardId
        await({ onConnected = it }) { bluetoothManager.connectToVendingMachine(bleSsid) }
    }

    override suspend fun purchase(product: BCVendingMachineProduct) {
        // Throws IllegalStateException before the try when connect was never called, so no failure
        // result is posted in that case.
        val cardId = checkNotNull(cardId) { "Not connected" }
        try {
            await({ onSelected = it }) { bluetoothManager.selectProduct(product) }
            val barcode = awaitResult<BCBarcode> { tokenManager.requestBarcodeForCard(cardId, it) }
            await({ onDropped = it }) { bluetoothManager.pay(cardId, barcode.barcode) }
            notificationRepository.post(BCUiBluebuyEventOnResult(true))
        } catch (e: Exception) {
            notificationRepository.post(BCUiBluebuyEventOnResult(false))
            // The failure result is posted first, then the caller still receives the original
            // exception.
            throw e
        }
    }

    /** Runs [start] and waits for the listener callback that [register] hooks up. */
    private suspend fun await(register: (((Exception?) -> Unit)?) -> Unit, start: () -> Unit) =
        suspendCancellableCoroutine<Unit> { continuation ->
            register { error ->
                register(null)
                // The slot is cleared before resuming, so a later event of the same kind cannot
                // resume this finished continuation.
                if (error == null) continuation.resume(Unit) else continuation.resumeWithException(error)
            }
            // The callback is registered before start runs, so a listener event fired during start
            // is not missed.
            start()
        }
}

/** The outcome of a BlueBuy purchase. */
internal class BCUiBluebuyEventOnResult(val success: Boolean)
