/*
 * Bottom sheet dialog that shows a model's title and puts the model's content fragment into its
 * content container. The model is set only through createInstance and is kept in a plain field,
 * not in the arguments. After the system re-creates the fragment the model is therefore null, and
 * the sheet dismisses itself. BottomSheetViewModel only holds the application and the notification
 * repository.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a title above the model's content fragment.
 */
internal class BCUiBottomSheetFragment : BottomSheetDialogFragment() {
    private var model: BottomSheetModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // the content fragment is not kept across a re-creation, so the sheet goes
        val model = model ?: return dismissAllowingStateLoss()
        ViewCompat.requireViewById<TextView>(view, R.id.bcui_bottom_sheet_title).text = model.title
        val content = model.content
        // The content is added only on a first creation, when there is no saved state. The
        // fragment instance comes from the model, so the same one is never added twice.
        if (content != null && savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.bcui_bottom_sheet_content, content).commit()
        }
    }

    companion object {
        /**
         * Keeps the model only in memory, not in the fragment's arguments.
         */
        fun createInstance(model: BottomSheetModel) = BCUiBottomSheetFragment().also { it.model = model }
    }
}

internal class BottomSheetViewModel(
    private val application: Application,
    private val notificationRepository: NotificationRepository
) : ViewModel()
