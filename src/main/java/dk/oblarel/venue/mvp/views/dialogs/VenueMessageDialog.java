/*
 * Builds a message dialog from a title and body stored on the instance and a left-button listener
 * set through setOnLeftClick, and onCreateView copies all three into the inflated layout.
 * Subclasses fill mTitle and mBody before calling super.onCreateView.
 */
package dk.oblarel.venue.mvp.views.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.oblarel.venue.R;

/**
 * A dialog with a title, a message and one (left) button.
 */
public class VenueMessageDialog extends DialogFragment {

    protected String mTitle;
    protected String mBody;
    private View.OnClickListener mOnLeftClick;

    public static VenueMessageDialog newInstance(String title, String body) {
        VenueMessageDialog dialog = new VenueMessageDialog();
        dialog.mTitle = title;
        dialog.mBody = body;
        return dialog;
    }

    public void setOnLeftClick(View.OnClickListener onLeftClick) {
        // Read only once, in onCreateView, so it must be set before the view is built; a null
        // listener leaves the button with no click handler.
        mOnLeftClick = onLeftClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_venue_message, container, false);
        ((TextView) view.findViewById(R.id.dialog_venue_message_title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.dialog_venue_message_body)).setText(mBody);
        view.findViewById(R.id.dialog_venue_message_left_button).setOnClickListener(mOnLeftClick);
        return view;
    }
}
