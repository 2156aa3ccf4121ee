/*
 * Carries message requests from a view model's ViewRequest stream to the fragment's screen.
 * MessageServiceImpl subscribes, moves delivery to the main thread and shows each DialogRequest
 * through the top-level showDialog as an alert dialog. Every subscription goes into one
 * CompositeDisposable, so a single dispose ends them all.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Messages a view model asks its view to show.
 */
internal sealed class MessageRequest

internal class DialogRequest(val model: BCUiDialogModel) : MessageRequest()

internal interface MessageService : Disposable {
    fun subscribeMessageRequests(request: ViewRequest<MessageRequest>)
}

internal class MessageServiceImpl(private val fragment: Fragment) : MessageService {
    private val disposables = CompositeDisposable()

    override fun subscribeMessageRequests(request: ViewRequest<MessageRequest>) {
        // observeOn moves delivery to the main thread, where the dialog has to be built and shown.
        disposables.add(request.requests.observeOn(AndroidSchedulers.mainThread()).subscribe { message ->
            when (message) {
                is DialogRequest -> showDialog(message.model)
            }
        })
    }

    private fun showDialog(model: BCUiDialogModel) {
        // A request that arrives after the fragment has detached has no context and is dropped
        // without a dialog.
        val context = fragment.context ?: return
        showDialog(context, model)
    }

    /**
     * Once disposed, the CompositeDisposable also disposes any subscription added later straight
     * away.
     */
    override fun dispose() = disposables.dispose()

    override fun isDisposed() = disposables.isDisposed
}

/**
 * Shows [model] as an alert dialog: its primary action as the positive button, a cancel action as
 * the negative one.
 */
internal fun showDialog(context: android.content.Context, model: BCUiDialogModel): AlertDialog {
    // mutate gives this dialog its own drawable state, so the tint does not spread to other users
    // of the same resource.
    val icon = ContextCompat.getDrawable(context, model.icon)?.mutate()
    icon?.setTint(ContextCompat.getColor(context, model.tint))
    // setCancelable(false) keeps back presses and outside taps from closing the dialog, so it
    // closes only through one of its buttons.
    val builder = AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(model.title)
        .setMessage(model.message)
        .setCancelable(false)
    // The builder holds one positive and one negative button, so a later action of the same type
    // replaces the earlier one.
    model.actions.forEach { action ->
        when (action.type) {
            // Pressing a button closes the dialog; when the action is null, the press only closes
            // it.
            BCUiDialogModel.ActionModel.Type.PRIMARY -> builder.setPositiveButton(action.title) { _, _ -> action.action?.invoke() }
            BCUiDialogModel.ActionModel.Type.CANCEL -> builder.setNegativeButton(action.title) { _, _ -> action.action?.invoke() }
        }
    }
    return builder.show()
}
