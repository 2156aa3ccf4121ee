package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view that keeps its text on one line.
 */
public class VenueSingleLineTextView extends VenueTextView {

    public VenueSingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }
}
