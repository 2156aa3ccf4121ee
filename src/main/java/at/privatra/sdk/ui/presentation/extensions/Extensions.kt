/*
 * Shared presentation helpers. They cover text lookup that prefers the host's custom text
 * provider, a null-aware emptiness check for card menu lists, and the conversion of an error into
 * a one-button dialog model.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import androidx.annotation.StringRes
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.InjectionModules
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * The string [id], as the host's custom text provider gives it, else from the resources.
 */
fun Context.getCustomString(@StringRes id: Int): String =
    InjectionModules.koin?.get<ProviderRepository>()?.customTextProvider?.getCustomText(this, id) ?: getString(id)

@OptIn(ExperimentalContracts::class)
fun List<BCCardMenuSection>?.isNullOrEmpty(): Boolean {
    // The contract lets callers use the list as non-null after this returns false, just as with
    // the standard isNullOrEmpty.
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}

/**
 * A dialog telling of this error, with one button that runs [onAction] (or [onConfirm]).
 */
fun BCUiError.toDialogModel(
    application: Context,
    onAction: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
): BCUiDialogModel {
    // There is a single primary OK button. onAction wins when both callbacks are given, and with
    // neither the action is null.
    val button = BCUiDialogModel.ActionModel(application.getString(R.string.bcui_button_ok), BCUiDialogModel.ActionModel.Type.PRIMARY)
        .apply { action = onAction ?: onConfirm }
    return BCUiDialogModel(
        icon = R.drawable.bcui_ic_error,
        tint = R.color.privatra_red,
        title = application.getString(R.string.bcui_error_title),
        message = application.getString(R.string.bcui_error_network_message),
        actions = listOf(button)
    )
}
