package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The app's spinner, used to choose a quantity.
 */
public class VenueSpinner extends AppCompatSpinner {

    public VenueSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
