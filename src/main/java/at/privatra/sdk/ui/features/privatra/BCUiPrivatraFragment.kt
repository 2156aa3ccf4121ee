package at.privatra.sdk.ui.features.privatra

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import at.privatra.sdk.token.BCCardMenuSectionItem

/**
 * The UI SDK's root screen, which the host app puts into its activity. Back presses of the
 * activity go to [onBackPressed] while it is shown.
 */
abstract class BCUiPrivatraFragment : Fragment() {

    abstract fun onBackPressed(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    companion object {
        /**
         * Creates the root screen, with [additionalSettingItems] added to the settings menu.
         */
        fun createInstance(additionalSettingItems: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment =
            BCUiPrivatraFragmentImpl.createInstance(additionalSettingItems)
    }
}
