/*
 * Builds the settings screen from card menu sections passed as a parcelable list in the arguments.
 * For each section it adds a header text view when the section has a name, then one view per item,
 * into a vertical list. createItemView picks the widget and its click handling from the item's
 * type. Instances should come from createInstance, since onViewCreated reads the arguments with
 * requireArguments.
 */
package at.privatra.sdk.ui.features.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository

/**
 * The card settings: the sections of the card menu with their items.
 */
internal class BCUiSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = ViewCompat.requireViewById<LinearLayout>(view, R.id.bcui_settings_list)
        // requireArguments throws if no arguments were set; a missing list gives an empty screen.
        val sections = requireArguments().getParcelableArrayList<BCCardMenuSection>(EXTRA_MENU).orEmpty()
        sections.forEach { section ->
            section.displayName?.let { list.addView(TextView(requireContext()).apply { text = it }) }
            section.items.orEmpty().forEach { item -> list.addView(createItemView(item)) }
        }
    }

    /** Each item as its [BCCardMenuItemType] says it behaves. */
    private fun createItemView(item: BCCardMenuSectionItem): View = when (item.itemType) {
        // The switch only displays toggleEnabled. Being non-clickable and having no listener, it
        // does not change anything when tapped.
        BCCardMenuItemType.TOGGLE -> Switch(requireContext()).apply {
            text = item.displayTitle
            isChecked = item.toggleEnabled
            isClickable = false
        }
        BCCardMenuItemType.INFO -> TextView(requireContext()).apply {
            // Title and message are joined with a newline and nulls are dropped; if both are null
            // the text is empty.
            text = listOfNotNull(item.displayTitle, item.displayMessage).joinToString("\n")
        }
        BCCardMenuItemType.URL -> TextView(requireContext()).apply {
            text = item.displayTitle
            // A tap opens the URL with an ACTION_VIEW intent; items without menuItemUrl do
            // nothing.
            setOnClickListener { item.menuItemUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
        }
        BCCardMenuItemType.CUSTOM_ACTION, BCCardMenuItemType.CUSTOM_ACTION_WARNING -> TextView(requireContext()).apply {
            text = item.displayTitle
            if (item.itemType == BCCardMenuItemType.CUSTOM_ACTION_WARNING) {
                // Only the warning type is drawn in red; otherwise it behaves exactly like
                // CUSTOM_ACTION.
                setTextColor(ContextCompat.getColor(context, R.color.privatra_red))
            }
            // A null customActionBlock makes the tap do nothing.
            setOnClickListener { item.customActionBlock?.invoke() }
        }
    }

    companion object {
        private const val EXTRA_MENU = "EXTRA_MENU"

        /**
         * The menu is copied into an ArrayList because putParcelableArrayList only accepts that
         * type.
         */
        fun createInstance(menu: List<BCCardMenuSection>): Fragment =
            BCUiSettingsFragment().apply { arguments = Bundle(1).apply { putParcelableArrayList(EXTRA_MENU, ArrayList(menu)) } }
    }
}

internal class BCUiSettingsViewModel(
    private val application: Application,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel()
