package at.privatra.sdk.ui.presentation.viewservices.statusbar

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Gives the host's status bar colour back when the SDK's screen goes away.
 */
internal class StatusBarColorManager(private val activity: FragmentActivity) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        rollbackColor?.let { activity.window?.statusBarColor = it }
    }

    companion object {
        /** The host's colour, recorded once by the first SDK screen. */
        var rollbackColor: Int? = null
    }
}
