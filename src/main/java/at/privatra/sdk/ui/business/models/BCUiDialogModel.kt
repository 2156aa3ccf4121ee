package at.privatra.sdk.ui.business.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Content of a dialog shown by the message service or a bottom sheet.
 */
class BCUiDialogModel(
    @DrawableRes val icon: Int,
    @ColorRes val tint: Int,
    val title: String,
    val message: String?,
    val actions: List<ActionModel>
) {
    class ActionModel(val title: String, val type: Type) {
        var action: (() -> Unit)? = null

        enum class Type { PRIMARY, CANCEL }
    }
}
