/*
 * Shows one tutorial page read from its arguments: title, message and up to two buttons. The
 * buttons do not page or close anything themselves. NEXT and SKIP post BCUiTutorialViewEventOnNext
 * and BCUiTutorialViewEventOnFinished on the notification repository for the tutorial screen to
 * act on, and OPEN_URL starts a view intent. Pages are created with createInstance, which stores
 * the page under EXTRA_PAGE.
 */
package at.privatra.sdk.ui.features.tutorial.page

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorialButtonAction
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewEventOnFinished
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewEventOnNext
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.android.ext.android.inject

/**
 * One page of the tutorial: its title and text, and its buttons, which page on, end the tutorial
 * or open a link, as their actions say.
 */
internal class TutorialPageFragment : Fragment(), KoinComponent {
    /**
     * Resolved lazily from the SDK's container, so InjectionModules.init must have run before the
     * first button tap.
     */
    private val notificationRepository: NotificationRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_tutorial_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a page argument the view stays as inflated, with no texts or click handlers.
        val page = requireArguments().getParcelable<BCTutorialPage>(EXTRA_PAGE) ?: return
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_tutorial_page_title).apply {
            text = page.title
            // Colours are set only when the page gives them; otherwise the layout's colours stay.
            page.titleColor?.let { setTextColor(it) }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_tutorial_page_message).apply {
            text = page.message
            page.fontColor?.let { setTextColor(it) }
        }
        ViewCompat.requireViewById<Button>(view, R.id.bcui_tutorial_page_primary).apply {
            // Without a primary button, the button still shows, labelled with the next string and
            // using the NEXT action.
            text = page.primaryButton?.title ?: getString(R.string.bcui_button_next)
            setOnClickListener { act(page.primaryButton?.action ?: BCTutorialButtonAction.NEXT, page.primaryButton?.url) }
        }
        ViewCompat.requireViewById<Button>(view, R.id.bcui_tutorial_page_secondary).apply {
            // Hidden when the page has no secondary button, so the SKIP fallback only matters for
            // a button whose action is null.
            visibility = if (page.secondaryButton == null) View.GONE else View.VISIBLE
            text = page.secondaryButton?.title
            setOnClickListener { act(page.secondaryButton?.action ?: BCTutorialButtonAction.SKIP, page.secondaryButton?.url) }
        }
    }

    private fun act(action: BCTutorialButtonAction, url: String?) {
        when (action) {
            BCTutorialButtonAction.NEXT -> notificationRepository.post(BCUiTutorialViewEventOnNext)
            BCTutorialButtonAction.SKIP -> notificationRepository.post(BCUiTutorialViewEventOnFinished)
            // OPEN_URL with a null url does nothing.
            BCTutorialButtonAction.OPEN_URL -> url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }

    companion object {
        private const val EXTRA_PAGE = "EXTRA_PAGE"

        fun createInstance(page: BCTutorialPage): Fragment =
            TutorialPageFragment().apply { arguments = Bundle(1).apply { putParcelable(EXTRA_PAGE, page) } }
    }
}

internal class TutorialPageViewModel : ViewModel()
