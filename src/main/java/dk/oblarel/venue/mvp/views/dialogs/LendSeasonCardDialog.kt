package dk.oblarel.venue.mvp.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import dk.oblarel.venue.R

/**
 * The listener may be null, in which case OK goes to the activity when it is a
 * LendSeasonCardClicklistener, as after the system recreates the dialog, and otherwise only closes
 * the dialog.
 */
class LendSeasonCardDialog(private val onPositiveClick: LendSeasonCardClicklistener? = null) : DialogFragment() {

    private lateinit var emailInput: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the fragment is not attached to an activity.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_lendseasoncard, null)
        emailInput = view.findViewById(R.id.dialog_lendseasoncard_input_edittext)

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setTitle(R.string.lend_season_card_dialog_title)
        builder.setMessage(R.string.lend_season_card_dialog_message)
        // The input is passed unchecked; an empty field sends an empty string.
        builder.setPositiveButton(R.string.button_ok) { _, _ ->
            (onPositiveClick ?: activity as? LendSeasonCardClicklistener)?.confirmLend(emailInput.text.toString())
        }
        // Cancel never calls the listener.
        builder.setNegativeButton(R.string.button_cancel) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        return builder.create()
    }
}
