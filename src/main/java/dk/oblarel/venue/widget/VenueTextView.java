/*
 * Subclass of AppCompatTextView with a constructor for code and one for layout inflation.
 * VenueSingleLineTextView builds on the inflation constructor.
 */
package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view.
 */
public class VenueTextView extends AppCompatTextView {

    public VenueTextView(Context context) {
        super(context);
    }

    public VenueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
