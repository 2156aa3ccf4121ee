package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's image view; remote images are loaded into it by ImageLoadHelper.
 */
public class VenueImageView extends AppCompatImageView {

    public VenueImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
