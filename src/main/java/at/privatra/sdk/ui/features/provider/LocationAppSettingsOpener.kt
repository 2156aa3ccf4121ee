package at.privatra.sdk.ui.features.provider

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Action to redirect the user to the application settings.
 *
 * @param provider The provider instance, used to access the context.
 */
@Suppress("Unused")
internal class LocationAppSettingsOpener(private val provider: BCUiLocationProviderImpl) : () -> Unit {

    override fun invoke() {
        openAppSettings()
    }

    /**
     * Opens the application settings view.
     */
    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The package URI is "package:" plus this app's package name, so the details page opened
        // belongs to this app and not to another one.
        intent.data = Uri.parse("package:${provider.context.packageName}")
        provider.context.startActivity(intent)
    }
}
