/*
 * Supplies the SDK's default providers: the activity as context, a plain ProgressBar as loading
 * view, and Bluetooth, camera and location checks built on DevicePermissionProvider. Each check
 * first tests its permissions, and for Bluetooth also whether the adapter is on. If the check
 * passes, the success callback runs. If it fails and showDialog is true, a dialog offers settings,
 * retry and close. Otherwise the error is reported at once. The request* entry points always pass
 * showDialog true, while the fetch* methods take the flag as a parameter. For location, success
 * starts a main-scope coroutine, and requestLocationUpdate asks LocationManager for a single fix.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiBluetoothError
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class BCUiContextProviderImpl(private val activity: FragmentActivity) : BCUiContextProvider {
    /**
     * The getter returns the same activity on every read; a FragmentActivity is itself a Context.
     */
    override val context: Context get() = activity
}

internal class BCUiCardProviderImpl(private val cardRepository: CardRepository) : BCUiCardProvider

internal class BCUiSettingsProviderImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val userRepository: UserRepository,
    private val pinRepository: PinRepository,
    private val lifecycleObserver: LifecycleObserver,
    private val cardRepository: CardRepository,
    private val settingsRepository: SettingsRepository
) : BCUiSettingsProvider

internal class BCUiLoadingViewProviderImpl : BCUiLoadingViewProvider {
    /**
     * Builds a new ProgressBar with its default style on every call, so nothing is shared between
     * screens.
     */
    override fun getLoadingView(context: Context): View = ProgressBar(context)
}

/**
 * Base of the SDK's own device providers: when a permission or a device setting is missing it
 * offers the app settings and a retry, in a dialog on the SDK's current activity.
 */
internal abstract class DevicePermissionProvider(val context: Context, private val providerRepository: ProviderRepository) {
    /**
     * True only when every listed permission is granted; an empty argument list yields true,
     * because all on an empty array is true.
     */
    protected fun granted(vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    protected fun offerSettings(message: Int, settings: () -> Unit, retry: () -> Unit, onCancel: () -> Unit) {
        // The dialog uses the context provider's context rather than [context]. If no context
        // provider is set, no dialog appears and onCancel runs at once, so the caller still gets
        // an answer.
        val activity = providerRepository.contextProvider?.context ?: return onCancel()
        // The positive button runs the settings action, the neutral button runs retry, and the
        // negative button runs onCancel.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.bcui_button_settings) { _, _ -> settings() }
            .setNeutralButton(R.string.bcui_button_retry) { _, _ -> retry() }
            .setNegativeButton(R.string.bcui_button_close) { _, _ -> onCancel() }
            .show()
    }
}

internal class BCUiBluetoothProviderImpl(context: Context, providerRepository: ProviderRepository) :
    DevicePermissionProvider(context, providerRepository), BCUiBluetoothProvider {

    override fun requestBluetooth(onSuccess: () -> Unit, onError: (BCUiError) -> Unit) = fetchBluetooth(true, onSuccess, onError)

    fun fetchBluetooth(showDialog: Boolean, onSuccess: () -> Unit, onError: (BCUiError) -> Unit) {
        // Below Android 12 (API S) the runtime permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT do
        // not exist, so permission counts as given there.
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            granted(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // False when there is no Bluetooth service or adapter, because the safe cast and safe
        // calls yield null and null == true is false.
        val enabled = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true
        when {
            permitted && enabled -> onSuccess()
            // The settings action depends on the cause. If permission is granted but the adapter
            // is off, BluetoothSettingsOpener is used; if permission is missing,
            // BluetoothAppSettingsOpener is used. Close reports BCUiBluetoothError.
            showDialog -> offerSettings(
                R.string.bcui_bluetooth_required_message,
                if (permitted) BluetoothSettingsOpener(this) else BluetoothAppSettingsOpener(this),
                BluetoothRetryAction(this, onSuccess, onError)
            ) { onError(BCUiBluetoothError) }
            else -> onError(BCUiBluetoothError)
        }
    }
}

internal class BCUiCameraProviderImpl(context: Context, providerRepository: ProviderRepository) :
    DevicePermissionProvider(context, providerRepository), BCUiCameraProvider {

    override fun requestCameraPermission(onGranted: () -> Unit, onError: (BCUiError) -> Unit) =
        fetchCameraBarcode(true, onGranted, onError)

    fun fetchCameraBarcode(showDialog: Boolean, onSuccess: () -> Unit, onError: (BCUiError) -> Unit) {
        when {
            granted(Manifest.permission.CAMERA) -> onSuccess()
            showDialog -> offerSettings(
                R.string.bcui_camera_required_message,
                CameraAppSettingsOpener(this),
                CameraRetryAction(this, onSuccess, onError)
            ) { onError(BCUiCameraPermissionError) }
            else -> onError(BCUiCameraPermissionError)
        }
    }
}

internal class BCUiLocationProviderImpl(
    context: Context,
    providerRepository: ProviderRepository,
    val locationService: LocationService
) : DevicePermissionProvider(context, providerRepository), BCUiLocationProvider {

    override fun requestLocation(onLocation: (Location) -> Unit, onError: (BCUiError) -> Unit) =
        fetchLocation(true, { MainScope().launch { LocationFetchCoroutine(this@BCUiLocationProviderImpl, onLocation, onError).fetch() } }, onError)

    fun fetchLocation(showDialog: Boolean, onSuccess: () -> Unit, onError: (BCUiError) -> Unit) {
        when {
            // Only ACCESS_FINE_LOCATION counts, so a coarse-only grant falls through to the dialog
            // or to the error.
            granted(Manifest.permission.ACCESS_FINE_LOCATION) -> onSuccess()
            // Unlike the other providers, close runs LocationPermissionErrorNotifier(onError), and
            // the no-dialog case invokes LocationPermissionErrorReporter(onError).
            showDialog -> offerSettings(
                R.string.bcui_location_required_message,
                LocationAppSettingsOpener(this),
                LocationRetryAction(this, onSuccess, onError),
                LocationPermissionErrorNotifier(onError)
            )
            else -> LocationPermissionErrorReporter(onError)()
        }
    }

    /**
     * Lint cannot see a permission check here; callers reach this after fetchLocation's check.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdate(onLocation: (Location) -> Unit, onError: (BCUiError) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getProviders(true) lists only enabled providers, and the first one is taken. With no
        // provider enabled, the error reporter is invoked instead.
        val provider = manager.getProviders(true).firstOrNull() ?: return LocationPermissionErrorReporter(onError)()
        // requestSingleUpdate is deprecated, hence the suppression. Passing the main looper makes
        // onLocation run on the main thread.
        @Suppress("DEPRECATION")
        manager.requestSingleUpdate(provider, { onLocation(it) }, Looper.getMainLooper())
    }
}
