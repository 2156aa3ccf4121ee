package at.privatra.sdk.ui.features.provider

import android.content.Intent
import android.provider.Settings

/**
 * Action to open the Bluetooth settings.
 *
 * @param provider The provider instance, used to access the context.
 */
@Suppress("Unused")
internal class BluetoothSettingsOpener(private val provider: BCUiBluetoothProviderImpl) : () -> Unit {

    /**
     * Opens the settings for the bluetooth adapter.
     */
    override fun invoke() {
        // FLAG_ACTIVITY_NEW_TASK is required whenever the context is not an Activity. Assigning
        // flags replaces any existing flags instead of adding to them.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        provider.context.startActivity(intent)
    }
}
