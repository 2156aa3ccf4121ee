package at.privatra.sdk.bluetooth

import android.content.Context
import android.util.Log
import at.privatra.sdk.core.Logger

/**
 * Entry point of the Bluetooth SDK: vending-machine ("BlueBuy") sessions over Bluetooth LE.
 *
 * Flow: connectToVendingMachine, then the machine's welcome packet starts the backend session
 * (Listener.didConnectToVendingMachine); a product is chosen in the app (selectProduct) or on the
 * machine (Listener.didSelectProduct); pay sends the payment to the backend and its vend command
 * to the machine; the machine's vend result ends the session (Listener.didDropProduct).
 */
interface BCBluetoothManager {

    enum class Environment(private val baseEndpoint: Int, internal val logLevel: Int) {
        PRODUCTION(R.string.privatra_sdk_bluetooth_base_endpoint_production, 9),
        SANDBOX(R.string.privatra_sdk_bluetooth_base_endpoint_sandbox, Log.DEBUG),
        STAGING(R.string.privatra_sdk_bluetooth_base_endpoint_staging, Log.DEBUG);

        fun getRestRootUrl(context: Context): String = "https://" + context.getString(baseEndpoint)
    }

    /**
     * Callbacks of a vending session, on the main thread unless said otherwise.
     */
    interface Listener {
        /** error is null once the session with the machine has started. */
        fun didConnectToVendingMachine(vendingMachine: BCVendingMachine, error: Exception?)

        /** error is null once the backend has accepted the selected product; pay may follow. */
        fun didSelectProduct(vendingMachine: BCVendingMachine, error: Exception?)

        /** error is null once the product has dropped (called on a background thread then). */
        fun didDropProduct(error: Exception?)
    }

    var listener: Listener?

    /** Scans for the machine whose Bluetooth name is bleSsid and connects to it. */
    fun connectToVendingMachine(bleSsid: String)

    /** Selects a product of the current machine's product list in the app. */
    fun selectProduct(product: BCVendingMachineProduct)

    /** Pays the selected product with a payment token and barcode of the token SDK. */
    fun pay(token: String, barcode: String)

    object Instance {
        private var instance: BCBluetoothManagerImpl? = null

        @JvmStatic
        fun init(context: Context, environment: Environment): BCBluetoothManager {
            BCBluetoothLogger.setLogger(Logger().apply { setLogLevel(environment.logLevel) })
            return BCBluetoothManagerImpl(context.applicationContext ?: context, environment)
                .also { instance = it }
        }

        @JvmStatic
        fun get(): BCBluetoothManager =
            instance ?: throw IllegalStateException("BCBluetoothManager is not initialized.")
    }
}
