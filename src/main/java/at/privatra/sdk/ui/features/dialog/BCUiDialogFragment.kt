/*
 * Turns a dialog model into a fragment view: a tinted icon, a title, a message, and one button for
 * each action, added to a linear layout in the model's order. The model arrives only through
 * createInstance and is kept in a field. A re-created fragment therefore has no model and shows
 * the layout as inflated. BCUiDialogViewModel only holds the application.
 */
package at.privatra.sdk.ui.features.dialog

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel

/**
 * A dialog model shown inside a bottom sheet: icon, title, message and one button per action.
 */
internal class BCUiDialogFragment : Fragment() {
    private var model: BCUiDialogModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no model, the inflated layout stays empty. Unlike the bottom sheet, nothing is
        // dismissed here.
        val model = model ?: return
        ViewCompat.requireViewById<ImageView>(view, R.id.bcui_dialog_icon).apply {
            setImageResource(model.icon)
            // model.tint is a color resource id, resolved against this fragment's context.
            setColorFilter(ContextCompat.getColor(requireContext(), model.tint))
        }
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_dialog_title).text = model.title
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_dialog_message).text = model.message
        val actions = ViewCompat.requireViewById<LinearLayout>(view, R.id.bcui_dialog_actions)
        // Buttons are appended to a freshly inflated layout, so a re-created view does not get
        // duplicate buttons.
        model.actions.forEach { action ->
            actions.addView(Button(requireContext()).apply {
                text = action.title
                // An action without a callback gives a button that does nothing when tapped.
                setOnClickListener { action.action?.invoke() }
            })
        }
    }

    companion object {
        fun createInstance(model: BCUiDialogModel) = BCUiDialogFragment().also { it.model = model }
    }
}

internal class BCUiDialogViewModel(private val application: Application) : ViewModel()
